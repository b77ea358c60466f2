package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

/**
 * The base format command: FORMAT &lt;address&gt; as &lt;control block type&gt;.
 */
public class DvBaseFmtCmds extends CommandPlugin {

    protected static String[] commandsSupported = {
        "FORMAT,FOR,*,*,doFormat,Y,N",
        "FORM,FO,*,*,doFormat,Y,N",
    };

    public String pluginName() {
        return "Base format commands (DvBaseFmtCmds)";
    }

    public String[] getSyntax() {
        return commandsSupported;
    }

    public String[] guiPopupSyntax() {
        return null;
    }

    /**
     * Implements "for &lt;addr&gt; as &lt;type&gt;": the address is in verbModifier, "as &lt;type&gt;" in
     * paramString.
     */
    public void doFormat() {
        Vector theirMemory = new Vector();
        if (null == DvConsole.theDump) {
            theirMemory.add(" Unable to comply as no dump accessed yet");
        } else {
            Object formatted = doFormatEx(paramString, DvConsole.theDump, verbModifier);
            theirMemory.add(formatted);
            if (formatted instanceof CTypeObject) {
                theirMemory.add("\n Format finished");
            }
        }
        cpr.output(theirMemory);
        forcedEnd = true;
    }

    /**
     * @return the control block at hexAddr as the type of asClause ("as &lt;type&gt;"), or the
     *         message saying why it can't be formatted
     */
    public static Object doFormatEx(String asClause, DvDump dump, String hexAddr) {
        DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
        if (null == as) {
            return " Unable to comply as no valid address space found";
        }
        if (null == asClause || !asClause.toLowerCase().startsWith("as ")) {
            return " Usage: FORMAT <address> as <type>";
        }
        String type = asClause.substring(3).trim();
        DvAddress addr;
        try {
            addr = as.createAddress(DvUtils.hexToLong(DvUtils.remove0x(hexAddr)));
        } catch (NumberFormatException e) {
            return " Invalid address " + hexAddr;
        }
        if (!DvUtils.checkAddressInDump(addr, as)) {
            return " Address " + addr.convertToHex() + " is not available in the dump";
        }
        CTypeObject formatted = formatGeneric(addr, type, as);
        if (null == formatted) {
            return " " + type + " is not a known control block";
        }
        return formatted;
    }

    /**
     * @return the control block of the type at addr, null when the type is not known
     */
    public static CTypeObject formatGeneric(DvAddress addr, String type, DvAddressSpace as) {
        return DvUtils.formatAddrAsType(as, addr, type);
    }
}
