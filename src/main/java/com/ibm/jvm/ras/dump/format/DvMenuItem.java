/*
 * Describes one menu entry and builds its Swing component. The seven-argument constructor creates
 * a plain or check-box item in theItem, gives it a Ctrl accelerator from the mnemonic and attaches
 * a listener. The longer constructors chain to it, then fill in the mouse-handler names, the
 * heap-traversal flag and the tooltip. Some item labels also store their component in static
 * fields on Dumpviewer.
 */
package com.ibm.jvm.ras.dump.format;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class DvMenuItem {

	public int itemMnemonic;
	public Object listener;
	public String className;
	public String methodName;
	public String menu;
	public String itemName;
	// mouse handler method names: entered, exited, pressed, released
	public String[] mouseMethods = {null,null,null,null};  
	public Object theItem;
	public boolean bOnlyAfterHeapTraversal = false;
	public String tooltip;
	
	/**
	 * Chains first so theItem exists, then stores the handler names in the order entered, exited,
	 * pressed, released.
	 */
	public DvMenuItem(String menuType, String mItem, int mnem, Object listen,
			boolean checkb, String method, String className, String enter , String exit , String pressed , String released ) {
		
		this( menuType, mItem, mnem, listen, checkb, method, className );
		mouseMethods[0] = enter;
		mouseMethods[1] = exit;
		mouseMethods[2] = pressed;
		mouseMethods[3] = released;
		
		
	}
	public DvMenuItem(String menuType, String mItem, int mnem, Object listen, boolean checkb,
						String method, String className, String enter, String exit,
						String pressed, String released, boolean onlyAfterHeapTraversal ) {

		this( menuType, mItem, mnem, listen, checkb,
			  method, className, enter , exit , pressed , released );
			  
		bOnlyAfterHeapTraversal = onlyAfterHeapTraversal;
	}
	
	public DvMenuItem(String menuType, String mItem, int mnem, Object listen, boolean checkb,
						String method, String className, String enter, String exit,
						String pressed, String released, boolean onlyAfterHeapTraversal, String tip ) {

		this( menuType, mItem, mnem, listen, checkb,
			  method, className, enter , exit , pressed , released );
			  
		// Set after chaining because the chained constructors leave these at their defaults.
		bOnlyAfterHeapTraversal = onlyAfterHeapTraversal;
		tooltip = tip;
	}
	
	public DvMenuItem(String menuType, String mItem, int mnem, Object listen,
			boolean checkb, String method, String className) {

		super();

		// JCheckBoxMenuItem extends JMenuItem, so the later JMenuItem casts work for both kinds.
		if (false == checkb) {
			theItem = new JMenuItem(mItem);
			// mItem must not be null, or equals throws.
			if( mItem.equals("Help for Dumpviewer") )
				Dumpviewer.help_menu = (JMenuItem)theItem;
		}
		else {
			theItem = new JCheckBoxMenuItem(mItem);
			if(mItem.equals("Window Manager")){
				Dumpviewer.wm = (JCheckBoxMenuItem)theItem ;
			}
			if(mItem.equals("System.err Trace")){
				Dumpviewer.systemErrTrace = (JCheckBoxMenuItem)theItem ;
			}
		}

		itemName = mItem;
		menu = menuType;
		listener = listen;
		methodName = method;
		this.className = className;

		itemMnemonic = mnem;
		// A value of -1 means no shortcut; otherwise one key code serves as both mnemonic and Ctrl
		// accelerator, so KeyEvent.VK_O gives Ctrl+O.
		if (-1 != mnem) {
			((JMenuItem) theItem).setMnemonic(mnem);

			((JMenuItem) theItem).setAccelerator(KeyStroke.getKeyStroke(mnem,
					InputEvent.CTRL_MASK));
		}

      
		// The listener field was just set to null here, so the inner test always passes and a
		// generic listener is created.
		if (null == listen) {
			if (null == listener) {
				listener = Dumpviewer.createGenericListener();
			}
			listen = listener;
		}

		if (null != listen) {
			// ItemListener is tested first, so an object implementing both receives only item
			// events.
			if (listen instanceof ItemListener) {
				((JMenuItem) theItem).addItemListener((ItemListener) listen);
			} else if (listen instanceof ActionListener) {
				((JMenuItem) theItem).addActionListener((ActionListener) listen);
			}
		}

	}
	
}
