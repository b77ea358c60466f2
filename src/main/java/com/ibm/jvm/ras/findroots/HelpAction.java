/*
 * Swing action that prints its action command to standard output and opens a 600 by 800 window
 * showing a fixed HTML help page.
 */
package com.ibm.jvm.ras.findroots;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JFrame;

class HelpAction extends AbstractAction {
	
	private final Explorer explorer;
	
	HelpAction(Explorer explorer, String name) {
		super(name);
		this.explorer = explorer;
	}

	public void actionPerformed(ActionEvent e) {
		System.out.println("help! " + e.getActionCommand());
		JEditorPane ep = new JEditorPane();
		ep.setContentType("text/html");
		ep.setText("<h1>Help!</h1>Help me if you can...");
		JFrame f = new JFrame("Help");
		f.getContentPane().add(ep, "Center");
		f.setSize(600, 800);
		f.setLocation(200, 200);
		// Uses the Explorer's icon, so explorer.icon must be set before the action fires.
		f.setIconImage(explorer.icon.getImage());
		f.show();
	}
}
