package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CTypeFile;
import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvRas;

import java.util.Vector;

/**
 * A z/OS SVC dump: its address spaces and the JVMs in them, read through
 * com.ibm.zebedee.dumpreader. The C typedefs at the RAS anchor are loaded into CType when the dump
 * is opened. The report methods print to System.out; the static setters choose what they print.
 */
public class Dump extends DvDump {
    public static boolean verbose;

    static boolean fromJFormat, printArgs, disassemble, dumpstorage, dumpclasses, dumpmdata, systrace, analyzeHeap;
    static boolean dumpapars, dumpverbosegc, verifyheap, verifysubpools, printdosed, printroots, printversion, printtitle, printtime;
    static int disassembleAddress, disassembleLength, dumpstorageAddress, dumpstorageLength, dumpclass, dumpmdataAddress;
    /** register shown with each stack frame, -1 for none */
    static int reg = -1;

    com.ibm.zebedee.dumpreader.Dump dump;
    AddressSpace[] spaces;
    DvRas ras = new DvRas();
    byte[] typedefs;
    int defaultJvm;

    public Dump(String path) throws Exception {
        dump = new com.ibm.zebedee.dumpreader.Dump(path);
        com.ibm.zebedee.dumpreader.AddressSpace[] z = dump.getAddressSpaces();
        spaces = new AddressSpace[z.length];
        for (int i = 0; i < z.length; i++) {
            spaces[i] = new AddressSpace(this, z[i]);
        }
        ras.jvmRas = dump.getJvmRas();
        ras.typedefs = dump.getTypedefs();
        ras.typedefsLen = dump.getTypedefsLen();
        typedefs = new byte[(int) ras.typedefsLen];
        if (typedefs.length > 0) {
            z[0].read(ras.typedefs, typedefs, 0, typedefs.length);
            new CTypeFile(typedefs, verbose);
        }
    }

    public static boolean isSupportedSource(String path) {
        return com.ibm.zebedee.dumpreader.Dump.isValid(path);
    }

    public static String hex(int i) {return Integer.toHexString(i);}
    public static String hex(long l) {return Long.toHexString(l);}

    /**
     * Throws nothing for an svcdump: a cast to Dump that succeeds is the check.
     */
    public boolean isSvcdump() {return true;}

    public AddressSpace[] getSpaces() {return spaces;}
    public AddressSpace[] addressSpaces() {return spaces;}
    public DvAddressSpace[] getAddressSpaces() {return spaces;}
    public int getCurrentAsIndex() {
        try {
            for (int i = 0; i < spaces.length; i++) {
                if (spaces[i] == getDefaultAddressSpace()) return i;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /** MVS (z/OS): the monitor layout with enter and sleep queues */
    public int getSystemType() {return 4;}
    /** 32-bit (1), big-endian (4) */
    public int getArchitecture() {return 1 | 4;}
    /** S/390 */
    public int getProcessor() {return 3;}
    public DvRas getRas() {return ras;}
    public byte[] getCTypedefs() {return typedefs;}
    public long getCreationTime() {return dump.getCreationTime();}

    /**
     * Every JVM of every address space.
     */
    public Jvm[] jvms() {
        Vector v = new Vector();
        for (int i = 0; i < spaces.length; i++) {
            Jvm[] j = spaces[i].jvms();
            for (int k = 0; k < j.length; k++) v.add(j[k]);
        }
        return (Jvm[]) v.toArray(new Jvm[0]);
    }

    public void setDefaultJvm(int index) {defaultJvm = index;}

    public Jvm getDefaultJvm() throws Exception {
        Jvm[] j = jvms();
        if (defaultJvm >= j.length) throw new Exception("no jvm " + defaultJvm + " in the dump (found " + j.length + ")");
        return j[defaultJvm];
    }

    /**
     * The space of the default JVM, or the first space when there is none.
     */
    public AddressSpace getDefaultAddressSpace() {
        try {
            return getDefaultJvm().space;
        } catch (Exception e) {
            return spaces[0];
        }
    }

    public Jvm getJvmWithMostObjects() throws Exception {
        Jvm[] j = jvms();
        Jvm best = null;
        int most = -1;
        for (int i = 0; i < j.length; i++) {
            int n = 0;
            for (java.util.Enumeration e = j[i].getHeap().getObjects(); e.hasMoreElements(); e.nextElement()) n++;
            if (n > most) {
                most = n;
                best = j[i];
            }
        }
        if (best == null) throw new Exception("no jvm in the dump");
        return best;
    }

    public static void setFromJFormat(boolean b) {fromJFormat = b;}
    public static void setPrintArgs(boolean b) {printArgs = b;}
    public static void setDisassemble(boolean b) {disassemble = b;}
    public static void setDisassembleAddress(int a) {disassembleAddress = a;}
    public static void setDisassembleLength(int n) {disassembleLength = n;}
    public static void setDumpstorage(boolean b) {dumpstorage = b;}
    public static void setDumpstorageAddress(int a) {dumpstorageAddress = a;}
    public static void setDumpstorageLength(int n) {dumpstorageLength = n;}
    public static void setDumpclasses(boolean b) {dumpclasses = b;}
    public static void setDumpclass(int a) {dumpclass = a;}
    public static void setDumpmdata(boolean b) {dumpmdata = b;}
    public static void setSystrace(boolean b) {systrace = b;}
    public static void setAnalyzeHeap(boolean b) {analyzeHeap = b;}
    public static void setReg(int r) {reg = r;}
    public static void setDumpapars(boolean b) {dumpapars = b;}
    public static void setDumpverbosegc(boolean b) {dumpverbosegc = b;}
    public static void setVerifyheap(boolean b) {verifyheap = b;}
    public static void setVerifysubpools(boolean b) {verifysubpools = b;}
    public static void setPrintdosed(boolean b) {printdosed = b;}
    public static void setPrintroots(boolean b) {printroots = b;}
    public static void setPrintversion(boolean b) {printversion = b;}
    public static void setPrinttitle(boolean b) {printtitle = b;}
    public static void setPrinttime(boolean b) {printtime = b;}

    public void printtitle() {
        System.out.println("title: " + dump.getTitle());
    }

    public void printtime() {
        System.out.println("dump taken at " + new java.util.Date(dump.getCreationTime()));
    }

    /**
     * The "fullVersion" string of the default JVM.
     */
    public void printversion() throws Exception {
        Jvm jvm = getDefaultJvm();
        int p = (int) new CTypeObject("Jvm", jvm.jvmp & 0xffffffffL, jvm.space).getField("fullVersion").getValue();
        System.out.println("fullversion: " + jvm.space.readString(p));
    }
}
