/*
 * Window listener that, when the window is closing, disposes the Explorer's frame and then ends
 * the process with status 0.
 */
package com.ibm.jvm.ras.findroots;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter extends WindowAdapter {
	
	private final Explorer explorer;
	
	WindowCloseAdapter(Explorer explorer) {
		this.explorer = explorer;
	}

	public void windowClosing(WindowEvent e) {
		explorer.frame.dispose();
		System.exit(0);
	}

}
