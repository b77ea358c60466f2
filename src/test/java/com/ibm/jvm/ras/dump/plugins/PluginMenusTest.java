/*
 * Clicks the plug-ins' menu items and tree rows in the Dumpviewer window on a sample dump and
 * checks the text of the frames they open. Handlers may fill a frame after the click returns, so
 * frame polls the desktop by title, up to 100 times 50 ms apart, and collects text areas and every
 * tree row through text. clickRow finds the tree in a titled frame and sends a left double click
 * or a right click to a row's bounds. click presses a menu item and waits for its frame. All
 * component access goes through SwingUtilities.invokeAndWait, and both tests skip when there is no
 * display.
 */
package com.ibm.jvm.ras.dump.plugins;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.dump.format.Dumpviewer;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.sample.SampleProcess;
import com.ibm.jvm.ras.sample.SampleSdff;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-ins' menu items and tree handlers in the viewer window on the sample dump (needs a
 * display, e.g. Xvfb).
 */
class PluginMenusTest
{
	@TempDir
	File dir;

	static JDesktopPane desktop()
	{
		// The window's content pane is the desktop pane that holds all internal frames.
		return (JDesktopPane)Dumpviewer.selfRef.getContentPane();
	}

	/**
	 * @return the text of the frame titled title once it shows text or a tree
	 */
	static String frame(String title) throws Exception
	{
		// After about 5 seconds without text it gives up and returns an empty string, which makes
		// the caller's assertion fail with that text shown.
		for (int tries = 0; tries < 100; tries++) {
			final String[] text = { "" };
			// The one-element array carries the result out of the lambda, which may only capture
			// effectively final locals.
			SwingUtilities.invokeAndWait(() -> {
				JInternalFrame[] frames = desktop().getAllFrames();
				for (int i = 0; i < frames.length; i++) {
					// When several frames share a title, the last one found wins.
					if (frames[i].getTitle().equals(title)) {
						text[0] = text(frames[i].getContentPane());
					}
				}
			});
			if (text[0].length() > 0) {
				return text[0];
			}
			Thread.sleep(50);
		}
		return "";
	}

	static String text(Container c)
	{
		StringBuffer sb = new StringBuffer();
		Component[] components = c.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JTextArea) {
				sb.append(((JTextArea)components[i]).getText());
			} else if (components[i] instanceof JTree) {
				JTree tree = (JTree)components[i];
				// getRowCount is read on each pass, so rows revealed by an expansion are expanded
				// too and the whole tree gets listed.
				for (int row = 0; row < tree.getRowCount(); row++) {
					tree.expandRow(row);
				}
				for (int row = 0; row < tree.getRowCount(); row++) {
					sb.append(tree.getPathForRow(row).getLastPathComponent()).append('\n');
				}
			} else if (components[i] instanceof Container) {
				sb.append(text((Container)components[i]));
			}
		}
		return sb.toString();
	}

	static JTree tree(Container c)
	{
		Component[] components = c.getComponents();
		for (int i = 0; i < components.length; i++) {
			// The first JTree found depth-first, in child order, is returned, or null when there
			// is none.
			JTree t = (components[i] instanceof JTree) ? (JTree)components[i]
				: (components[i] instanceof Container) ? tree((Container)components[i]) : null;
			if (null != t) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return the text of the frame titled title that the menu item opens
	 */
	static String click(String item, String title) throws Exception
	{
		DvMenuItem m = Dumpviewer.findDvMenuItem(item);
		SwingUtilities.invokeAndWait(() -> ((JMenuItem)m.theItem).doClick());
		return frame(title);
	}

	static String click(String item) throws Exception
	{
		// For items whose frame is titled with the item's own label.
		return click(item, item);
	}

	/**
	 * Clicks the row labelled label of the tree in the frame titled title: twice with the left
	 * button, or once with the right one.
	 */
	static void clickRow(String title, String label, boolean right) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			JInternalFrame[] frames = desktop().getAllFrames();
			for (int i = 0; i < frames.length; i++) {
				JTree t = frames[i].getTitle().equals(title) ? tree(frames[i].getContentPane()) : null;
				for (int row = 0; null != t && row < t.getRowCount(); row++) {
					if (t.getPathForRow(row).getLastPathComponent().toString().equals(label)) {
						t.setSelectionRow(row);
						Rectangle r = t.getRowBounds(row);
						// A right click is a single click marked as a popup trigger with button 3;
						// a left one has a click count of 2.
						t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0,
							right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2,
							right ? 1 : 2, right, right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
						// Only the first matching row of the first matching frame is clicked.
						return;
					}
				}
			}
		});
	}

	static void assertHas(String text, String... parts)
	{
		for (int i = 0; i < parts.length; i++) {
			assertTrue(text.contains(parts[i]), "no \"" + parts[i] + "\" in:\n" + text);
		}
	}

	@Test
	void menuItemsAndTreesShowTheSampleJvm() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		File dump = new File(dir, "sdff.sample.dmp");
		SampleSdff.main(new String[] { "-jvm", dump.getPath() });
		// WorkDir is set before the window opens, so the trace extract writes into the temporary
		// directory.
		DvUtils.setValue("WorkDir", dir.getPath() + "/");
		SwingUtilities.invokeAndWait(() -> new Dumpviewer(dump.getPath()));

		// Class names are split into package nodes, so java/lang/Class appears as java, lang, then
		// Class.
		assertHas(click("Class Summary (tree)", "Class Summary"), "Classes\nSample\njava\nlang\nClass\nObject\nString\n");
		clickRow("Class Summary", "Sample", false);
		assertHas(frame("Sample details"), "Method Block #1 : run", " Field #4 @0x200006f0 : total");

		assertHas(click("Object Summary (text)"), "Objects found : 7", "Sample : 2   96 bytes");
		assertHas(click("Heap Analysis"), "Total number of objects = 7");
		assertHas(click("Object tree"), "Objects\nSample\n2: 96 bytes\n");
		clickRow("Object tree", "Sample", true);
		// The right-click menu's item is kept in a private static field; reflection reaches it so
		// it can be clicked directly.
		Field f = DvObjectsCommandsGui.class.getDeclaredField("disObjects");
		f.setAccessible(true);
		JMenuItem disObjects = (JMenuItem)f.get(null);
		SwingUtilities.invokeAndWait(() -> disObjects.doClick());
		// The frame lists the Sample objects with their fields, such as count with 7.
		assertHas(frame("Objects of Sample"), "@ 0x30000050", "count\t7");

		assertHas(click("Lock Summary (text)"), "Registered monitors: 1, 1 owned, 1 threads waiting");
		assertHas(click("Locked Objects"), "    (0x300000d0) java/lang/Object\n      locked by \"main\" (0x1001)\n");
		assertHas(click("Locked Threads"), "  \"Thread-1\" (0x1002)\n    Owns Registered Monitors:\n      lock on 'Sample lock'\n");
		assertHas(click("Registered Monitor Locks"), "(0x20000460) Sample lock\n  locked by \"Thread-1\" (0x1002)\n");
		assertHas(click("Deadlock detection"), " Deadlock detected:");
		assertHas(click("JITted Methods"), "(0x0000000050000000 - 0x0000000050000080) : Sample/run ()V");

		assertHas(click("Extract", "Trace: Extract"), "There are 3 buffers");
		assertHas(click("Format", "Trace: Format"), "0x1 dg.1 JVM started");
		assertHas(click("Summary", "Trace: Summary"), "   dg : 2");
		// The trace window's title ends with a space.
		assertHas(click("Display trace", "Trace Scroller "), "0x1 dg.1 JVM started; dg.2 Trace started\n0x2 st.4 Allocation failure\n0x3 lk.2 Monitor contended");
	}

	@Test
	void listsTheLockedThreadsWhenAThreadHoldsNoLock() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// no registered monitor and the Object's is free, so main's line is followed at once by
		// Thread-1's
		SampleProcess p = new SampleProcess(true);
		p.set(SampleProcess.MON1, "sys_mon", "monitor_owner", 0);
		p.set(SampleProcess.LKGLOBAL, "LKGlobal", "monitorsList", 0);
		File dump = new File(dir, "sdff.nolock.dmp");
		SampleSdff.write(p, dump.getPath());
		SwingUtilities.invokeAndWait(() -> new Dumpviewer(dump.getPath()));
		// The timeout fails the test within 30 seconds if listing the locked threads never ends.
		assertHas(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> click("Locked Threads")),
			"Threads\n  \"Thread-1\" (0x1002)\n", "    Waiting to be notified on java/lang/Object @ 0x300000d0\n");
	}
}
