/*
 * Lists every heap instance of one class, using the addresses the heap index of DvObjectsCommands
 * holds for that class name. Each instance is formatted by getInstanceValues from the plug-in that
 * serves the current dump suffix, and the text is shown read-only in a new internal frame.
 */
package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.DvObjectsCommands;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * Opens a frame with the objects of a class found by the heap traversal, each with its address
 * and its instance values.
 */
public class DvClassObjects {

	JTextArea jtext;

	public DvClassObjects(String className) {
		StringBuffer sb = new StringBuffer();
		// A null result gives an empty listing, because the loop condition checks for null.
		long[] objects = DvObjectsCommands.namesIndexFile.getInstancesForClass(className);
		Vector m = DvUtils.findMethodForCurrentSuffix("getInstanceValues",
			new Class[] { Long.class, String.class, DvDump.class, Vector.class });
		int ptrSize = DvUtils.pointerLength();
		for (int i = 0; null != objects && i < objects.length; i++) {
			// The shown address is the stored one plus one pointer: 0x1000 on a 4-byte-pointer
			// dump prints "@ 0x1004".
			Long obj = Long.valueOf(objects[i] + ptrSize);
			sb.append("@ 0x").append(Long.toHexString(obj.longValue()));
			try {
				// m holds {plug-in, Method}; if m is null or the call throws, the catch still
				// keeps the object's address line.
				sb.append(((Method) m.get(1)).invoke(m.get(0),
					new Object[] { obj, className, DvConsole.theDump, new Vector() }));
			} catch (Exception e) {
				sb.append(" (no instance values: ").append(e).append(')');
			}
			sb.append("\n\n");
		}
		JInternalFrame jif = Dumpviewer.getInternalFrame("Objects of " + className,
			DvUtils.getTheIFM().getDefaultProperties(), 0);
		Dumpviewer.addIFrameToDesktop(jif, 400, 420, 250, 150);
		jtext = new JTextArea(sb.toString(), 8, 25);
		jtext.setEditable(false);
		jtext.setFont(new Font("Monospaced", Font.PLAIN, 12));
		DvUtils.getTheIFM().addContentToFrame(jif, jtext);
	}
}
