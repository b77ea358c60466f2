package com.ibm.jvm.ras.dump.format;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Calls the mouse handlers of a menu item's class for the frame it opened: slot 1 on a double
 * click, slot 2 on a right click. A handler is public static void h(JInternalFrame, MouseEvent).
 */
public class DvMouseListener extends MouseAdapter {

	JInternalFrame owner;
	String owningClass;
	String[] methods = {null,null,null,null};

	public void setOwner(JInternalFrame owner) {
		this.owner = owner;
	}

	public void setOwningClass(String owningClass) {
		this.owningClass = owningClass;
	}

	public void setMethods(String[] methods) {
		this.methods = methods;
	}

	public void mouseClicked(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			invoke(methods[2], e);
		} else if (2 == e.getClickCount()) {
			invoke(methods[1], e);
		}
	}

	private void invoke(String method, MouseEvent e) {
		if (null == method) {
			return;
		}
		try {
			Class.forName(owningClass).getMethod(method, new Class[] { JInternalFrame.class, MouseEvent.class })
				.invoke(null, new Object[] { owner, e });
		} catch (Exception ex) {
			DvUtils.writetoTrace(" Mouse handler " + owningClass + "." + method + " failed: " + ex);
		}
	}
}
