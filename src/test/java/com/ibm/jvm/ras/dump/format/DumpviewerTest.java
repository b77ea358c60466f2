/*
 * Drives the Dumpviewer window on a freshly written sample SDFF dump. It checks the menu bar's
 * order, formats the Jvm at 0x10000100 through the Format .. as .. dialog, and double-clicks an
 * address in a formatted execenv to open a second dialog on it. It then reads the window manager's
 * list of frames. Every Swing call goes through SwingUtilities.invokeAndWait, so it runs on the
 * event thread and has finished before the next assertion. The window is reached through the
 * static Dumpviewer.selfRef and desktop, and is disposed in a finally block so a failure leaves no
 * window open.
 */
package com.ibm.jvm.ras.dump.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ibm.jvm.ras.sample.SampleSdff;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window on the sample dump (needs a display; CI runs the tests under Xvfb).
 */
class DumpviewerTest
{
	@TempDir
	File dir;

	@Test
	void menusFormatAndWindowManager() throws Exception
	{
		// Swing windows can't be made without a display, so the test is skipped rather than
		// failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		String dump = new File(dir, "sdff.sample.dmp").getPath();
		SampleSdff.main(new String[] { dump });
		SwingUtilities.invokeAndWait(() -> new Dumpviewer(dump));
		try {
			JMenuBar bar = Dumpviewer.selfRef.getJMenuBar();
			String menus = "";
			for (int i = 0; i < bar.getMenuCount(); i++) {
				menus += bar.getMenu(i).getText() + " ";
			}
			assertEquals("File Format Memory Classes Objects Locks JIT Trace Window Help ", menus);

			// the generic listener runs the plug-in's handler for the item's label
			SwingUtilities.invokeAndWait(() -> ((javax.swing.JMenuItem)Dumpviewer.findDvMenuItem("Format .. as ..").theItem).doClick());
			DvifmFrame formatAs = Dvifm.findDvifmFrame("Format .. as ..");
			// Fills the first text field and combo box found depth-first in the dialog, then
			// presses the first button of its button panel.
			SwingUtilities.invokeAndWait(() -> {
				((JTextField)find(formatAs.mainPanel, JTextField.class)).setText("0x10000100");
				((JComboBox)find(formatAs.mainPanel, JComboBox.class)).setSelectedItem("Jvm");
				((javax.swing.JButton)formatAs.jButtonPanel.getComponent(0)).doClick();
			});
			assertTrue(Dvifm.findDvifmFrame("Format Jvm @0x10000100").jtext.getText().contains("fullVersion = J2RE 1.4.2 IBM sample"));

			// a double click (mouse slot 1) on an address in a formatted block opens Format .. as .. on it
			SwingUtilities.invokeAndWait(() -> {
				((javax.swing.JMenuItem)Dumpviewer.findDvMenuItem("Execenv (current thread)").theItem).doClick();
				JTextArea text = Dvifm.findDvifmFrame("Format execenv @0x10000300").jtext;
				try {
					// Offset +3 puts the position inside the address's digits, and y is moved 2
					// pixels into the line. The three events, sent with a click count of 2, make
					// up one left double click.
					java.awt.Rectangle r = text.modelToView(text.getText().indexOf("0x10000100") + 3);
					for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
						text.dispatchEvent(new MouseEvent(text, id, 0, 0, r.x, r.y + 2, 2, false, MouseEvent.BUTTON1));
					}
				} catch (javax.swing.text.BadLocationException e) {
					throw new RuntimeException(e);
				}
			});
			// The new dialog becomes the selected frame, and its address field holds the address
			// without the 0x prefix.
			assertEquals("10000100", ((JTextField)find(Dumpviewer.desktop.getSelectedFrame(), JTextField.class)).getText());

			SwingUtilities.invokeAndWait(() -> Dumpviewer.wm.doClick());
			javax.swing.ListModel frames = ((javax.swing.JList)find(Dvifm.findDvifmFrame(Dumpviewer.wm_frame).mainPanel,
				javax.swing.JList.class)).getModel();
			String titles = "";
			for (int i = 0; i < frames.getSize(); i++) {
				titles += frames.getElementAt(i) + ";";
			}
			// Frames are listed in the order they were opened, so both Format .. as .. dialogs
			// appear, each in its own place.
			assertEquals("Trace;Format .. as ..;Format Jvm @0x10000100;Format execenv @0x10000300;Format .. as ..;", titles);
		} finally {
			SwingUtilities.invokeAndWait(() -> Dumpviewer.selfRef.dispose());
		}
	}

	/**
	 * Searches c's children depth-first and returns the first component that is an instance of k,
	 * or null when there is none.
	 */
	static java.awt.Component find(java.awt.Container c, Class k)
	{
		for (java.awt.Component x : c.getComponents()) {
			if (k.isInstance(x)) {
				return x;
			}
			if (x instanceof java.awt.Container && null != find((java.awt.Container)x, k)) {
				return find((java.awt.Container)x, k);
			}
		}
		return null;
	}
}
