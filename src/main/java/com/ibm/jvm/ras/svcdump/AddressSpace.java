package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.BigEnd;
import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvMemRanges;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.WordType;
import com.ibm.jvm.ras.io.RandomAccessStream;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One address space (ASID) of an svcdump: 31-bit, big-endian reads at any alignment through the
 * dumpreader's page map, its TCBs and the JVMs found from them.
 */
public class AddressSpace extends DvAddressSpace implements RandomAccessStream {
    Dump dump;
    com.ibm.zebedee.dumpreader.AddressSpace space;
    Tcb[] tcbs;
    Jvm[] jvms;

    AddressSpace(Dump dump, com.ibm.zebedee.dumpreader.AddressSpace space) {
        this.dump = dump;
        this.space = space;
    }

    static long unsigned(int address) {
        return address & 0xffffffffL;
    }

    public int getId() {return space.getAsid();}
    public String hexId() {return Integer.toHexString(getId());}
    public String id() {return hexId();}
    public String toString() {return space.toString();}

    public boolean isValid(int address) {return space.isValid(unsigned(address));}
    public int readInt(int address) throws Exception {return space.readInt(unsigned(address));}
    public int readUnsignedShort(int address) throws Exception {return space.readShort(unsigned(address)) & 0xffff;}
    public int readUnsignedByte(int address) throws Exception {return space.read(unsigned(address));}
    public long readLong(int address) throws Exception {return space.readLong(unsigned(address));}
    public String readString(int address) throws Exception {return space.readAsciiString(unsigned(address));}

    /**
     * The text of a java/lang/String: Hjava_lang_String obj.value (a char[], 2-byte chars from
     * +8), obj.offset and obj.count.
     */
    public String readStringObject(int address) throws Exception {
        CTypeObject string = new CTypeObject("Hjava_lang_String", unsigned(address), this);
        int value = (int) string.getField("obj.value").getValue();
        int offset = (int) string.getField("obj.offset").getValue();
        int count = (int) string.getField("obj.count").getValue();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < count; i++) {
            s.append((char) readUnsignedShort(value + 8 + 2 * (offset + i)));
        }
        return s.toString();
    }

    /**
     * The words of the page at address.
     */
    public int[] getBlock(int address) throws Exception {
        byte[] b = new byte[com.ibm.zebedee.dumpreader.Dump.PAGE_SIZE];
        space.read(unsigned(address), b, 0, b.length);
        int[] words = new int[b.length / 4];
        for (int i = 0; i < words.length; i++) {
            words[i] = (b[4*i] << 24) | ((b[4*i+1] & 0xff) << 16) | ((b[4*i+2] & 0xff) << 8) | (b[4*i+3] & 0xff);
        }
        return words;
    }

    /**
     * The pages in the dump, ascending.
     */
    public Enumeration getPages() {
        long[] addresses = space.getPageAddresses();
        Vector v = new Vector();
        for (int i = 0; i < addresses.length; i++) {
            v.add(new Page(this, (int) addresses[i]));
        }
        return v.elements();
    }

    public static Date mvsClockToDate(long tod) {
        return com.ibm.zebedee.dumpreader.Dump.mvsClockToDate(tod);
    }

    /**
     * The TCBs of this space; empty, never null.
     */
    public Tcb[] tcbs() {
        if (tcbs == null) {
            com.ibm.zebedee.mvs.Tcb[] z = com.ibm.zebedee.mvs.Tcb.getTcbs(space);
            tcbs = new Tcb[z.length];
            for (int i = 0; i < z.length; i++) {
                tcbs[i] = new Tcb(this, z[i]);
            }
        }
        return tcbs;
    }

    public Tcb getTcb(int address) {
        Tcb[] t = tcbs();
        for (int i = 0; i < t.length; i++) {
            if (t[i].address == address) return t[i];
        }
        return null;
    }

    /**
     * One Jvm per distinct execenv jvmP of the Java TCBs.
     */
    public Jvm[] jvms() {
        if (jvms == null) {
            Vector v = new Vector();
            Vector seen = new Vector();
            Tcb[] t = tcbs();
            for (int i = 0; i < t.length; i++) {
                try {
                    if (!t[i].isJava()) continue;
                    Integer jvmp = new Integer(readInt(t[i].ee() + CType.offsetof("execenv", "jvmP", -1)));
                    if (jvmp.intValue() != 0 && !seen.contains(jvmp)) {
                        seen.add(jvmp);
                        v.add(new Jvm(dump, this, jvmp.intValue()));
                    }
                } catch (Exception e) {
                    if (Dump.verbose) System.out.println("no jvm for tcb " + t[i].hexId() + ": " + e);
                }
            }
            jvms = (Jvm[]) v.toArray(new Jvm[0]);
        }
        return jvms;
    }

    public Dll[] dlls() throws Exception {
        return new Dll[0];
    }

    public DvProcess[] getProcesses() {
        return new DvProcess[] {new Process(this)};
    }

    /**
     * One range per run of contiguous pages.
     */
    public DvMemRanges[] getMemRanges() {
        long[] pages = space.getPageAddresses();
        Vector v = new Vector();
        int size = com.ibm.zebedee.dumpreader.Dump.PAGE_SIZE;
        for (int i = 0; i < pages.length; ) {
            int j = i + 1;
            while (j < pages.length && pages[j] == pages[j-1] + size) j++;
            v.add(new MemRange((int) pages[i], (j - i) * size));
            i = j;
        }
        return (DvMemRanges[]) v.toArray(new DvMemRanges[0]);
    }

    public int pointerSize() {return 4;}

    public WordType wordType() {return new BigEnd();}

    /**
     * The bytes from address up to the first one not in the dump.
     */
    public byte[] readBytes(long address, long len) throws DvAddressException {
        int n = 0;
        while (n < len && space.isValid(address + n)) n++;
        if (n == 0 && len > 0) throw new DvAddressException("Address 0x" + Long.toHexString(address) + " is not in the dump");
        byte[] b = new byte[n];
        try {
            space.read(address, b, 0, n);
        } catch (java.io.IOException e) {
            throw new DvAddressException(e.getMessage());
        }
        return b;
    }
}
