package com.ibm.jvm.ras.dump.format;

import javax.swing.JMenu;

/**
 * A top-level menu that a plug-in's guiMenus() asks for; its items are DvMenuItems naming it.
 */
public class DvMenu {

	public JMenu theMenu;
	public String menuName;
	public boolean flag;

	public DvMenu(String menuName, int mnemonic, boolean flag) {
		this.menuName = menuName;
		this.flag = flag;
		theMenu = new JMenu(menuName);
		if (-1 != mnemonic) {
			theMenu.setMnemonic(mnemonic);
		}
	}
}
