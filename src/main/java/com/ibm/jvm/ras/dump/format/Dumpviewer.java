/*
 * Builds and runs the dump viewer's Swing window: a desktop pane whose internal frames come from a
 * Dvifm, a trace frame, a DvConsole that opens dumps, and a menu bar made of the plug-ins' menus
 * plus File, Window and Help. Every menu item placed is recorded in menuItems, and one shared
 * listener finds the clicked item by its label and calls the static method it names by reflection.
 * The constructor sets static state (selfRef, theIFM, desktop, traceText, dvConsole), so the
 * static helpers need a window built first, and a second window would overwrite that state.
 */
package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.CommandPlugin;
import com.ibm.jvm.ras.dump.plugins.DvBaseFmtCmdsGui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * The dump viewer window: a desktop of internal frames managed by Dvifm, with the plug-ins'
 * menus and the built-in File, Window and Help menus.
 * Usage: java com.ibm.jvm.ras.dump.format.Dumpviewer [dumpfile]
 */
public class Dumpviewer extends JFrame
{
	private static final long serialVersionUID = 1L;
	/**
	 * Class name given to the built-in menu items, so the generic listener loads this class and
	 * calls its static handlers.
	 */
	static final String thisName = "com.ibm.jvm.ras.dump.format.Dumpviewer";

	public static Dvifm theIFM;
	public static DvConsole dvConsole;
	public static Dumpviewer selfRef;
	public static Vector savedConsoleOutput = new Vector();
	public static volatile boolean waitingOnConsoleCommand = false;
	public static JInternalFrame wm_frame;
	public static JMenuItem help_menu;
	public static JCheckBoxMenuItem wm, systemErrTrace;

	static JDesktopPane desktop;
	static JTextArea traceText;
	/**
	 * Holds every DvMenuItem placed on the bar; findDvMenuItem searches it by label when an item
	 * fires.
	 */
	static Vector menuItems = new Vector();
	DvFileHistory history = new DvFileHistory();
	JMenu fileMenu = new JMenu("File");

	public Dumpviewer(String dumpFile)
	{
		super("Dumpviewer");
		selfRef = this;
		theIFM = new Dvifm();
		desktop = new JDesktopPane();
		setContentPane(desktop);
		setSize(1000, 750);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DVExitListener(history));

		// traceText is set before the console is created, so trace() calls from then on reach the
		// frame instead of being dropped.
		JInternalFrame trace = getInternalFrame("Trace", 9, 2);
		traceText = new JTextArea();
		traceText.setEditable(false);
		theIFM.addContentToFrame(trace, traceText);
		addIFrameToDesktop(trace, 600, 150, 0, 520);

		dvConsole = new DvConsole(true);
		if (null != dumpFile) {
			// Opened before buildMenus, so the File menu built there already lists this dump in
			// its history.
			openDump(dumpFile);
		}
		setJMenuBar(buildMenus());
		setVisible(true);
	}

	void openDump(String dumpFile)
	{
		if (dvConsole.openDump(dumpFile)) {
			setTitle("Dumpviewer - " + dumpFile);
			history.addEntry(dumpFile);
		} else {
			// On failure, the saved console output is shown in a dialog and then cleared, so the
			// next failure shows only its own messages.
			genericInfoMessage(DvUtils.convertResponse(savedConsoleOutput, true));
			savedConsoleOutput.clear();
		}
	}

	/**
	 * The File menu, the plug-ins' menus in the order they name them, then Window and Help.
	 */
	JMenuBar buildMenus()
	{
		// Cleared so that rebuilding the bar leaves no items of earlier bars for findDvMenuItem to
		// match.
		menuItems.clear();
		// Insertion order is menu order: File first, then menus in the order the plug-ins first
		// name them, then Window and Help unless a plug-in already made menus of those names.
		LinkedHashMap menus = new LinkedHashMap();
		menus.put("File", fileMenu);
		fillFileMenu();
		for (int i = 0; i < DvUtils.plugins.size(); i++) {
			addMenus(menus, ((CommandPlugin)DvUtils.plugins.elementAt(i)).guiMenus());
		}
		Vector builtIn = new Vector();
		builtIn.add(new DvMenuItem("Window", "Window Manager", -1, null, true, "windowManager", thisName));
		builtIn.add(new DvMenuItem("Window", "System.err Trace", -1, null, true, "traceToSystemErr", thisName));
		builtIn.add(new DvMenuItem("Help", "Help for Dumpviewer", -1, null, false, "help", thisName));
		addMenus(menus, builtIn);
		JMenuBar bar = new JMenuBar();
		for (java.util.Iterator it = menus.values().iterator(); it.hasNext();) {
			bar.add((JMenu)it.next());
		}
		return bar;
	}

	private static void addMenus(LinkedHashMap menus, Vector guiMenus)
	{
		for (int i = 0; i < guiMenus.size(); i++) {
			Object o = guiMenus.elementAt(i);
			if (o instanceof DvMenu) {
				// A ready-made menu is kept only if no menu of that name exists yet; a later
				// DvMenu with the same name is dropped.
				if (!menus.containsKey(((DvMenu)o).menuName)) {
					menus.put(((DvMenu)o).menuName, ((DvMenu)o).theMenu);
				}
			} else if (o instanceof DvMenuItem) {
				DvMenuItem item = (DvMenuItem)o;
				// The first item naming an unknown menu creates an empty JMenu, so items from
				// several plug-ins can share one menu.
				if (!menus.containsKey(item.menu)) {
					menus.put(item.menu, new JMenu(item.menu));
				}
				((JMenu)menus.get(item.menu)).add((JMenuItem)item.theItem);
				((JMenuItem)item.theItem).setToolTipText(item.tooltip);
				menuItems.add(item);
			}
		}
	}

	private void fillFileMenu()
	{
		// Rebuilt from scratch after each open, so the history entries below match the latest
		// openDump.
		fileMenu.removeAll();
		JMenuItem open = new JMenuItem("Open...");
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(".");
				if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(selfRef)) {
					openDump(chooser.getSelectedFile().getPath());
					fillFileMenu();
				}
			}
		});
		fileMenu.add(open);
		fileMenu.addSeparator();
		for (int i = 0; i < history.getEntries().size(); i++) {
			final String entry = (String)history.getEntries().elementAt(i);
			JMenuItem item = new JMenuItem(entry);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openDump(entry);
					fillFileMenu();
				}
			});
			fileMenu.add(item);
		}
	}

	/**
	 * @return the listener of the menu items: it calls the static method methodName(String label)
	 *         of the item's class. Only an ActionListener, as DvMenuItem would attach an
	 *         ItemListener instead, which plain menu items never notify.
	 */
	public static Object createGenericListener()
	{
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The lookup returns the first label match, so two items with the same label both
				// run the first one's method.
				DvMenuItem item = findDvMenuItem(e.getActionCommand());
				if (null == item) {
					return;
				}
				// For example, an item marked bOnlyAfterHeapTraversal that is clicked before
				// DvConsole reports the heap traversed shows a message and calls nothing.
				if (item.bOnlyAfterHeapTraversal && !DvConsole.heapTraversed()) {
					genericInfoMessage(item.itemName + " needs the heap to be traversed first");
					return;
				}
				try {
					// The call needs a public static method named methodName with one String
					// parameter on className, and the item's label is passed as that argument. Any
					// failure, including an exception thrown by the method, is traced and shown in
					// a dialog.
					Class.forName(item.className).getMethod(item.methodName, new Class[] { String.class })
						.invoke(null, new Object[] { item.itemName });
				} catch (Exception ex) {
					DvUtils.writetoTrace(" " + item.className + "." + item.methodName + " failed: " + ex);
					genericInfoMessage(item.itemName + " failed: " + ex);
				}
			}
		};
	}

	public static DvMenuItem findDvMenuItem(String itemLabel)
	{
		for (int i = 0; i < menuItems.size(); i++) {
			DvMenuItem item = (DvMenuItem)menuItems.elementAt(i);
			if (item.itemName.equals(itemLabel)) {
				return item;
			}
		}
		return null;
	}

	public static void genericInfoMessage(String message)
	{
		JOptionPane.showMessageDialog(selfRef, message);
	}

	public static JInternalFrame getInternalFrame(String title, int props, int type, String listenerName)
	{
		return theIFM.createNewFrame(title, props, type, listenerName);
	}

	public static JInternalFrame getInternalFrame(String title, int props, int type)
	{
		return theIFM.createNewFrame(title, props, type);
	}

	public static void addIFrameToDesktop(JInternalFrame jif, int width, int height, int x, int y)
	{
		jif.setSize(width, height);
		jif.setLocation(x, y);
		desktop.add(jif);
		jif.setVisible(true);
		theIFM.setIFrameSelected(jif);
	}

	public static void addMouseListener(JInternalFrame jif, JTree tree)
	{
		DvifmFrame frame = Dvifm.findDvifmFrame(jif);
		if (null != frame && null != frame.mouseListener) {
			tree.addMouseListener(frame.mouseListener);
		}
	}

	/**
	 * Appends a line to the trace frame, if the window is up.
	 */
	static void trace(String msg)
	{
		if (null != traceText) {
			traceText.append(msg + "\n");
		}
	}

	/**
	 * The window manager frame (type 3): the other frames, a click selects one.
	 */
	public static void setupWMFrame()
	{
		// With the Window Manager check box absent or unticked, the field is only cleared; this
		// does not remove a frame already on the desktop.
		if (null == wm || !wm.isSelected()) {
			wm_frame = null;
			return;
		}
		wm_frame = getInternalFrame("Window Manager", 9, 3);
		final Vector frames = new Vector();
		Vector titles = new Vector();
		for (Enumeration e = theIFM.getIFrameElements(); e.hasMoreElements();) {
			DvifmFrame f = (DvifmFrame)e.nextElement();
			// The window manager frame itself (type 3) is left out of its own list.
			if (3 != f.iframeType) {
				// frames and titles are filled in step, so list index i selects element i of
				// frames.
				frames.add(f.iframe);
				titles.add(f.iframeTitle);
			}
		}
		final JList list = new JList(titles);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int i = list.getSelectedIndex();
				if (i >= 0) {
					theIFM.setIFrameSelected((JInternalFrame)frames.elementAt(i));
				}
			}
		});
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton iconify = new JButton("Iconify All");
		iconify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Dvifm.iconifyAll(true);
			}
		});
		JButton close = new JButton("Close All");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Dvifm.closeAll();
			}
		});
		buttons.add(iconify);
		buttons.add(close);
		theIFM.addContentToFrame(wm_frame, listPanel, buttons);
		// Placed 270 pixels left of the right edge: in a 1000-pixel-wide window x is 730, so the
		// 250-wide frame ends 20 pixels short of the edge.
		addIFrameToDesktop(wm_frame, 250, 300, selfRef.getWidth() - 270, 10);
	}

	public static void windowManager(String caption)
	{
		if (null != wm_frame) {
			// The old frame is removed first, so toggling the check box replaces the window
			// manager rather than stacking a second one.
			theIFM.removeIFrame(wm_frame, true);
		}
		setupWMFrame();
	}

	public static void traceToSystemErr(String caption)
	{
		DvUtils.systemErrTrace = systemErrTrace.isSelected();
	}

	public static void help(String caption)
	{
		DvBaseFmtCmdsGui.setupFormatFrame(DvUtils.convertResponse(dvConsole.help(null), true),
			"Help for Dumpviewer", caption);
	}

	public static void main(final String[] args)
	{
		// The window is built on the event dispatch thread, as Swing requires; the first argument,
		// if any, is the dump to open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Dumpviewer((args.length > 0) ? args[0] : null);
			}
		});
	}
}
