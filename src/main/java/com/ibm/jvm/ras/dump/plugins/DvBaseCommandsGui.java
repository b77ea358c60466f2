/*
 * Adds a Memory menu to the GUI whose Find item asks for text and opens a frame of search results.
 * Memory is shown in a read-only monospaced frame built from the hex and ASCII lines of the
 * inherited memoryLines.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvMemoryFind;
import com.ibm.jvm.ras.dump.format.DvMemoryFindResults;
import com.ibm.jvm.ras.dump.format.DvMenu;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.Dumpviewer;

import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 * The Memory menu: Find (text or pointer, through the console's FIND/FINDPTR) and memory display.
 */
public class DvBaseCommandsGui extends DvBaseCommands {

    private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvBaseCommandsGui";

    public Vector guiMenus() {
        Vector guiMenuVector = new Vector();
        guiMenuVector.add(new DvMenu("Memory", KeyEvent.VK_M, false));
        // The item carries the name of the static find method below and of this class.
        guiMenuVector.add(new DvMenuItem("Memory", "Find", -1, null, false, "find", thisName));
        return guiMenuVector;
    }

    public static void find(String caption) {
        // The caption is not used, and a cancelled or empty entry opens nothing.
        String text = JOptionPane.showInputDialog(Dumpviewer.selfRef, "Find text or pointer:");
        if (null != text && text.length() > 0) {
            JInternalFrame jif = Dumpviewer.getInternalFrame("Find " + text, 15, 0);
            new DvMemoryFindResults(jif, Dumpviewer.dvConsole, new DvMemoryFind(text)).DoFindResults();
            Dumpviewer.addIFrameToDesktop(jif, 600, 350, 60, 60);
        }
    }

    /**
     * Opens a frame with length bytes of memory from start.
     */
    public static void displayMemory(DvAddress start, long length) {
        // Per setupFormatFrame, the caption "Display memory" picks up the mouse handlers of the
        // menu item with that label; the lines are the same ones dis mem prints.
        DvBaseFmtCmdsGui.setupFormatFrame(DvUtils.convertResponse(memoryLines(start.getAddressAsLong(), length), true),
                "Memory @" + start.convertToHex(), "Display memory");
    }
}
