package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvFormatAs;
import com.ibm.jvm.ras.dump.format.DvMenu;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.Dvifm;
import com.ibm.jvm.ras.dump.format.DvifmFrame;
import com.ibm.jvm.ras.dump.format.Dumpviewer;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * The Format menu: "Format .. as .." opens the DvFormatAs dialog; formatted blocks go into text
 * frames where a double click on an address formats it in turn.
 */
public class DvBaseFmtCmdsGui extends DvBaseFmtCmds {

    private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvBaseFmtCmdsGui";

    public Vector guiMenus() {
        Vector guiMenuVector = new Vector();
        guiMenuVector.add(new DvMenu("Format", KeyEvent.VK_F, false));
        guiMenuVector.add(new DvMenuItem("Format", "Format .. as ..", -1, null, false, "formatAs",
                thisName, null, "formatDoubleClick", null, null, false,
                "Format an address as a control block"));
        return guiMenuVector;
    }

    public static void formatAs(String caption) {
        openFormatAs("");
    }

    static void openFormatAs(String address) {
        JInternalFrame jif = Dumpviewer.getInternalFrame("Format .. as ..", 15, 0);
        new DvFormatAs(jif, Dumpviewer.dvConsole, address);
        Dumpviewer.addIFrameToDesktop(jif, 350, 330, 20, 20);
    }

    /**
     * Shows text in a new frame; the mouse handlers of the menu item labelled caption apply.
     */
    public static void setupFormatFrame(String text, String title, String caption) {
        JInternalFrame jif = Dumpviewer.getInternalFrame(title, 15, 0, caption);
        JTextArea jta = new JTextArea(text);
        jta.setEditable(false);
        jta.setFont(new Font("Monospaced", Font.PLAIN, 12));
        Dumpviewer.theIFM.addContentToFrame(jif, jta);
        DvifmFrame frame = Dvifm.findDvifmFrame(jif);
        if (null != frame.mouseListener) {
            jta.addMouseListener(frame.mouseListener);
        }
        Dumpviewer.addIFrameToDesktop(jif, 500, 400, 40, 40);
    }

    /**
     * A double click on a hex address in a formatted block opens "Format .. as .." on it.
     */
    public static void formatDoubleClick(JInternalFrame jif, MouseEvent e) {
        JTextArea jta = (JTextArea) e.getSource();
        String word = jta.getSelectedText();
        if (null != word && word.trim().toLowerCase().startsWith("0x")) {
            openFormatAs(word.trim().substring(2));
        }
    }
}
