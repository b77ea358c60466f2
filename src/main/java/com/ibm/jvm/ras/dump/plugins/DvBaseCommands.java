/*
 * Implements the console commands for raw memory: a hex and ASCII dump of memory, a search for
 * text or for a pointer value, a continuation of the last search, and a query asking every plug-in
 * what an address is. FIND and FINDPTR both build a byte pattern and pass it to find. find stores
 * the pattern, end, boundary and display length in static fields, which search and searchFrom then
 * read. FN calls search again, so it resumes from findNext. Every command writes its lines to cpr
 * and sets forcedEnd. The address space is fetched from the current dump on each call through
 * currentSpace.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvMemRanges;
import com.ibm.jvm.ras.dump.format.DvModule;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

/**
 * The base commands: dis mem(addr,n), FIND/FINDPTR text,start,end,boundary,display,occurrences,
 * FN (find next) and WHATIS addr.
 */
public class DvBaseCommands extends CommandPlugin {

    /**
     * The fifth field of each entry is the name of the method of this class that the command runs.
     */
    protected static String[] commandsSupported = {
        "DISPLAY,DIS,mem,mem,displayMem,Y,N",
        "FIND,F,*,*,doFind,Y,N",
        "FINDPTR,FP,*,*,doFindPtr,Y,N",
        "FN,FN,*,*,doFindNext,Y,N",
        "WHATIS,W,*,*,doWhatIs,Y,N",
    };

    /** the last FIND: pattern, end, boundary, bytes shown and the address after the last hit */
    static byte[] findPattern;
    /**
     * findNext is one byte past the last hit, so FN resumes after it; findEnd of -1 means no upper
     * limit.
     */
    static long findEnd, findNext;
    static int findBoundary, findDisplay;

    public String pluginName() {
        return "Base commands (DvBaseCommands)";
    }

    public String[] getSyntax() {
        return commandsSupported;
    }

    public String[] guiPopupSyntax() {
        return null;
    }

    /**
     * Implements "dis mem(addr,n)": n bytes from addr as hex and ASCII.
     */
    public void displayMem() {
        Vector theirMemory = new Vector();
        // A missing parameter gives an empty array, so p[0] throws and the usage line is shown; a
        // non-numeric length ends up there too.
        String[] p = (null == paramString) ? new String[0] : paramString.split(",");
        try {
            DvAddress addr = currentSpace().createAddress(DvUtils.hexToLong(DvUtils.remove0x(p[0])));
            // Without a count, 256 bytes are shown.
            long length = (p.length > 1) ? Long.parseLong(p[1].trim()) : 256;
            if (DvUtils.checkAddressInDump(addr, currentSpace())) {
                theirMemory.addAll(memoryLines(addr.getAddressAsLong(), length));
            } else {
                theirMemory.add(" Address " + addr.convertToHex() + " is not available in the dump");
            }
        } catch (RuntimeException e) {
            theirMemory.add(" Usage: dis mem(addr,n)");
        }
        cpr.output(theirMemory);
        forcedEnd = true;
    }

    static DvAddressSpace currentSpace() {
        return (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
    }

    /**
     * @return lines of 16 bytes: address, hex words and ASCII, up to the end of the memory range
     */
    static Vector memoryLines(long start, long length) {
        Vector lines = new Vector();
        byte[] b;
        try {
            b = currentSpace().readBytes(start, length);
        } catch (DvAddressException e) {
            // An unreadable start gives no lines rather than an error.
            b = new byte[0];
        }
        // Example: 20 bytes give two lines, the second with 4 bytes and 12 blank places.
        for (int i = 0; i < b.length; i += 16) {
            StringBuffer hex = new StringBuffer();
            StringBuffer ascii = new StringBuffer();
            for (int j = i; j < i + 16; j++) {
                // Because i is a multiple of 16, j % 4 puts a space before each group of four
                // bytes.
                if (j % 4 == 0) {
                    hex.append(' ');
                }
                // Past the bytes read, v is -1, so two spaces keep the hex column aligned and
                // nothing is added to the ASCII column.
                int v = (j < b.length) ? b[j] & 0xff : -1;
                hex.append((v < 0) ? "  " : DvUtils.byteToHex.substring(2 * v, 2 * v + 2));
                ascii.append((v < 0) ? "" : DvUtils.byteToAscii.substring(v, v + 1));
            }
            // The address is zero padded to two hex digits per pointer byte, for example 16 digits
            // for 8-byte pointers.
            lines.add(" " + DvUtils.rJustifyZ(Long.toHexString(start + i), 2 * currentSpace().pointerSize())
                    + ":" + hex + "  |" + ascii + "|");
        }
        return lines;
    }

    /**
     * Implements "FIND text,start,end,boundary,display,occurrences".
     */
    public void doFind() {
        String[] p = findParameters();
        find(p[0].getBytes(), p);
    }

    /**
     * Implements "FINDPTR number,start,end,boundary,display,occurrences": the number as a
     * pointer in the dump's byte order.
     */
    public void doFindPtr() {
        String[] p = findParameters();
        DvAddressSpace as = currentSpace();
        byte[] pattern = new byte[as.pointerSize()];
        try {
            // Long.decode accepts decimal, 0x or # hex and leading-zero octal; a bad number leaves
            // pattern null, which find reports with the usage line.
            long value = Long.decode(p[0].trim()).longValue();
            // Bit 8 of the architecture selects little-endian byte order for the pattern.
            boolean littleEndian = 8 == (DvConsole.theDump.getArchitecture() & 8);
            for (int i = 0; i < pattern.length; i++) {
                // Example for 0x1234 with 4-byte pointers: little endian gives 34 12 00 00 and big
                // endian gives 00 00 12 34; bits above the pointer size are dropped.
                int shift = 8 * (littleEndian ? i : pattern.length - 1 - i);
                pattern[i] = (byte) (value >>> shift);
            }
        } catch (NumberFormatException e) {
            pattern = null;
        }
        find(pattern, p);
    }

    /**
     * Implements "FN": the next occurrence of the last FIND.
     */
    public void doFindNext() {
        Vector theirMemory = new Vector();
        if (null == findPattern) {
            theirMemory.add(" No previous FIND");
            cpr.output(theirMemory);
        } else {
            search(1);
        }
        forcedEnd = true;
    }

    private String[] findParameters() {
        // The parameters come from verbModifier when there is no paramString, otherwise from
        // verbModifierForFind.
        String text = (null == paramString) ? verbModifier : verbModifierForFind;
        // Defaults: start and end empty, boundary 1, 256 bytes displayed, 1 occurrence.
        String[] p = { "", "", "", "1", "256", "1" };
        // The limit -1 keeps trailing empty fields, and an empty field keeps its default; for
        // example "abc,,,4" gives {"abc","","","4","256","1"}.
        String[] given = (null == text) ? new String[0] : text.trim().split(",", -1);
        for (int i = 0; i < given.length && i < p.length; i++) {
            if (given[i].trim().length() > 0) {
                p[i] = given[i];
            }
        }
        return p;
    }

    private void find(byte[] pattern, String[] p) {
        try {
            findPattern = pattern;
            // An empty start searches from 0, and an empty end stores -1.
            findNext = (p[1].trim().length() == 0) ? 0 : DvUtils.hexToLong(DvUtils.remove0x(p[1]));
            findEnd = (p[2].trim().length() == 0) ? -1 : DvUtils.hexToLong(DvUtils.remove0x(p[2]));
            // A boundary below 1 becomes 1, so the modulo in searchFrom never divides by zero.
            findBoundary = Math.max(1, Integer.parseInt(p[3].trim()));
            findDisplay = Integer.parseInt(p[4].trim());
            // A null or empty pattern is sent to the usage message through the same catch as a
            // parse error.
            if (null == pattern || 0 == pattern.length) {
                throw new NumberFormatException();
            }
            search(Math.max(1, Integer.parseInt(p[5].trim())));
        } catch (RuntimeException e) {
            // Clearing the pattern makes a later FN report that there is no previous FIND.
            findPattern = null;
            cpr.output(" Usage: FIND text,start,end,boundary,display,occurrences or FINDPTR number,...");
        }
        forcedEnd = true;
    }

    /**
     * Outputs a status line, one line per occurrence when more than one is asked for, and the
     * memory at the first occurrence.
     */
    private void search(int occurrences) {
        Vector theirMemory = new Vector();
        Vector found = new Vector();
        // Each hit moves findNext one byte past it, so overlapping occurrences are found as well.
        while (found.size() < occurrences) {
            long addr = searchFrom(findNext);
            if (-1 == addr) {
                break;
            }
            found.add(Long.valueOf(addr));
            findNext = addr + 1;
        }
        if (found.isEmpty()) {
            theirMemory.add(" Not found");
        } else {
            long first = ((Long) found.elementAt(0)).longValue();
            theirMemory.add(" Found " + found.size() + " occurrence(s), the first at 0x" + Long.toHexString(first));
            // Per-address lines appear only when more than one occurrence was asked for; missing
            // ones are shown as "No more occurrences".
            for (int i = 0; occurrences > 1 && i < occurrences; i++) {
                theirMemory.add((i < found.size()) ? " 0x" + Long.toHexString(((Long) found.elementAt(i)).longValue())
                        : " No more occurrences");
            }
            // The memory at the first hit is added as a nested Vector headed by an empty line.
            Vector chunk = new Vector();
            chunk.add("");
            chunk.addAll(memoryLines(first, findDisplay));
            theirMemory.add(chunk);
        }
        cpr.output(theirMemory);
    }

    /**
     * @return the lowest address from on, on the boundary, where the pattern starts, or -1
     */
    private static long searchFrom(long from) {
        // Every range is visited and the lowest hit is kept, so the order of the ranges does not
        // matter.
        DvMemRanges[] ranges = currentSpace().getMemRanges();
        long best = -1;
        for (int r = 0; r < ranges.length; r++) {
            long start = ranges[r].addressStart().getAddressAsLong();
            long end = start + ranges[r].length();
            // The end is clipped to findEnd when that limit lies inside the range.
            if (-1 != findEnd && findEnd < end) {
                end = findEnd;
            }
            // Memory is read in windows of 0x100000 bytes, and the scan of a range stops once a
            // window starts at or past the best hit so far.
            for (long a = Math.max(from, start); a < end && (-1 == best || a < best); a += 0x100000) {
                byte[] b;
                try {
                    // Each read overlaps the next window by the pattern length minus one, so a
                    // match crossing a window edge is still found; for example, a 4-byte pattern
                    // reads 0x100003 bytes. The read stops at the end of the range, not at
                    // findEnd.
                    b = currentSpace().readBytes(a, Math.min(0x100000 + findPattern.length - 1, start + ranges[r].length() - a));
                } catch (DvAddressException e) {
                    // An unreadable window abandons the rest of that range.
                    break;
                }
                // A match must start before end but may run past it.
                for (int i = 0; i + findPattern.length <= b.length && a + i < end; i++) {
                    // Example: with boundary 4, a match at 0x1002 is skipped and one at 0x1004
                    // counts.
                    if ((a + i) % findBoundary == 0 && matches(b, i)) {
                        if (-1 == best || a + i < best) {
                            best = a + i;
                        }
                        // The first match in a window is its lowest, so the rest of the window is
                        // skipped.
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Callers keep offset plus the pattern length within b.
     */
    private static boolean matches(byte[] b, int offset) {
        for (int i = 0; i < findPattern.length; i++) {
            if (b[offset + i] != findPattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Implements "WHATIS addr": the answers of every plug-in's whatIs.
     */
    public void doWhatIs() {
        Vector theirMemory = new Vector();
        try {
            // The address is taken from verbModifier, with or without 0x.
            DvAddress addr = currentSpace().createAddress(DvUtils.hexToLong(DvUtils.remove0x(verbModifier)));
            if (!DvUtils.checkAddressInDump(addr, currentSpace())) {
                theirMemory.add(" Address " + addr.convertToHex() + " is not available in the dump");
            } else {
                // Each plug-in is asked in turn, and each non-null answer becomes a line.
                Vector plugins = DvConsole.getPlugins();
                for (int i = 0; i < plugins.size(); i++) {
                    String answer = ((CommandPlugin) plugins.elementAt(i)).whatIs(addr, null, DvConsole.theDump);
                    if (null != answer) {
                        theirMemory.add(" " + answer);
                    }
                }
                if (theirMemory.isEmpty()) {
                    theirMemory.add(" Address " + addr.convertToHex() + " is in the dump; no plugin knows more");
                }
            }
        } catch (RuntimeException e) {
            theirMemory.add(" Usage: WHATIS addr");
        }
        cpr.output(theirMemory);
        forcedEnd = true;
    }

    /**
     * @return the loaded module holding the address, if any
     */
    public String whatIs(DvAddress addr, String ty, DvDump dump) {
        // Without a process or its loaded list, modules is null and the loop does not run, so the
        // result is null.
        DvProcess p = (DvProcess) DvUtils.getAPT(dump, "P");
        DvModule[] modules = (null == p || null == p.getLoaded()) ? null : p.getLoaded().getModules();
        for (int i = 0; null != modules && i < modules.length; i++) {
            long start = modules[i].address().getAddressAsLong();
            long a = addr.getAddressAsLong();
            // The offset is a - start; for example, a module at 0x10000 of size 0x2000 and address
            // 0x10800 give offset 0x800. The first module that contains the address is returned.
            if (a >= start && a - start < modules[i].size()) {
                return "Address is in module " + modules[i].name() + " at offset 0x" + Long.toHexString(a - start);
            }
        }
        return null;
    }
}
