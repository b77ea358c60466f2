package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.DvClassCommands;

import java.awt.Font;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * Shows the details of a class (class block, methods, fields, statics) in a frame.
 */
public class DvClassDetailsDisplay {

	JTextArea jtext;

	public DvClassDetailsDisplay(JInternalFrame theFrame, DvConsole theConsole, String className,
			DvClassCommands classCommands) {
		this(theFrame, theConsole, className, classCommands, details(className, classCommands));
	}

	public DvClassDetailsDisplay(JInternalFrame theFrame, DvConsole theConsole, String className,
			DvClassCommands classCommands, String detailsText) {
		jtext = new JTextArea(detailsText, 8, 25);
		jtext.setEditable(false);
		jtext.setFont(new Font("Monospaced", Font.PLAIN, 12));
		DvUtils.getTheIFM().addContentToFrame(theFrame, jtext);
	}

	/**
	 * @return the details of the class as DvClassCommands.displayClasses gives them
	 */
	static String details(String className, DvClassCommands classCommands) {
		Vector v = new Vector();
		classCommands.paramString = className;
		classCommands.displayClasses(v);
		return DvUtils.convertResponse(v, true);
	}
}
