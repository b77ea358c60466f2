/*
 * Opens an SVC dump through the dumpreader and wraps each of its address spaces in an
 * AddressSpace. In the constructor it copies the typedef bytes out of the first space and hands
 * them to CTypeFile. The JVM list is rebuilt from the spaces on each jvms() call, and
 * setDefaultJvm picks a JVM by its position in that list. getDefaultJvm and getDefaultAddressSpace
 * then serve the report methods, with the first space used when no JVM is found. The static flags
 * and values set by the setters are shared by all instances: printStacks reads reg and printArgs,
 * and disassemble and dumpstorage take their address and length from the static fields.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CTypeFile;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvRas;

import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvJavaStack;
import com.ibm.jvm.ras.findroots.NullHandler;
import com.ibm.jvm.ras.zseries.Engine;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A z/OS SVC dump: its address spaces and the JVMs in them, read through
 * com.ibm.zebedee.dumpreader. The C typedefs at the RAS anchor are loaded into CType when the dump
 * is opened. The report methods print to System.out; the static setters choose what they print.
 */
public class Dump extends DvDump {
    /**
     * Read by Base.verbose() across the package, and passed to CTypeFile when the typedefs are
     * loaded.
     */
    public static boolean verbose;

    /**
     * These report switches are static, so a setter call affects every Dump in the process.
     */
    static boolean fromJFormat, printArgs, disassemble, dumpstorage, dumpclasses, dumpmdata, systrace, analyzeHeap;
    static boolean dumpapars, dumpverbosegc, verifyheap, verifysubpools, printdosed, printroots, printversion, printtitle, printtime;
    /**
     * Address and length pairs for disassemble and dumpstorage; dumpstorageLength counts words,
     * not bytes.
     */
    static int disassembleAddress, disassembleLength, dumpstorageAddress, dumpstorageLength, dumpclass, dumpmdataAddress;
    /** register shown with each stack frame, -1 for none */
    static int reg = -1;

    /**
     * The title, the creation time and the raw address spaces all come from this reader.
     */
    com.ibm.zebedee.dumpreader.Dump dump;
    /**
     * Kept in the reader's order; jvms(), the default-JVM index and getCurrentAsIndex all depend
     * on that order.
     */
    AddressSpace[] spaces;
    DvRas ras = new DvRas();
    byte[] typedefs;
    /**
     * A position in the flattened jvms() list, not a jvmp address; it is zero when never set.
     */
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
        // The reader gives the typedef length as a long, which is narrowed to int for the buffer;
        // a zero length leaves an empty array and skips loading.
        typedefs = new byte[(int) ras.typedefsLen];
        if (typedefs.length > 0) {
            // The typedef bytes are read through the first address space, at the address held in
            // ras.typedefs.
            z[0].read(ras.typedefs, typedefs, 0, typedefs.length);
            // The object is built only for its effect of loading the typedefs into CType, whose
            // offsetof results Jvm uses for structure fields.
            new CTypeFile(typedefs, verbose);
        }
    }

    /**
     * Delegates format detection to the reader's static check.
     */
    public static boolean isSupportedSource(String path) {
        return com.ibm.zebedee.dumpreader.Dump.isValid(path);
    }

    public static String hex(int i) {return Integer.toHexString(i);}

    /**
     * Throws nothing for an svcdump: a cast to Dump that succeeds is the check.
     */
    public boolean isSvcdump() {return true;}

    public AddressSpace[] getSpaces() {return spaces;}
    public AddressSpace[] addressSpaces() {return spaces;}
    public DvAddressSpace[] getAddressSpaces() {return spaces;}
    /**
     * Finds the default space by identity among spaces; returns 0 when it is not found or the
     * lookup throws.
     */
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
        // Per-space JVM lists are joined in space order, so the index given to setDefaultJvm
        // counts across spaces: with two JVMs in the first space and one in the second, index 2 is
        // the second space's JVM.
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
        // The list is rebuilt on each call, and an index at or past its length raises an Exception
        // that gives the number found.
        if (defaultJvm >= j.length) throw new Exception("no jvm " + defaultJvm + " in the dump (found " + j.length + ")");
        return j[defaultJvm];
    }

    /**
     * The space of the default JVM, or the first space when there is none.
     */
    public AddressSpace getDefaultAddressSpace() {
        try {
            // Any failure to find the default JVM, including an empty JVM list, falls back to the
            // first address space.
            return getDefaultJvm().space;
        } catch (Exception e) {
            return spaces[0];
        }
    }

    /**
     * Counts each JVM's live objects by enumerating its whole heap, so the cost grows with total
     * heap size.
     */
    public Jvm getJvmWithMostObjects() throws Exception {
        Jvm[] j = jvms();
        Jvm best = null;
        // Starting below zero lets a JVM with no objects still be chosen; on a tie the earlier JVM
        // is kept.
        int most = -1;
        for (int i = 0; i < j.length; i++) {
            int n = 0;
            for (java.util.Enumeration e = j[i].getHeap().getObjects(); e.hasMoreElements(); e.nextElement()) n++;
            if (n > most) {
                most = n;
                best = j[i];
            }
        }
        // Reached only when jvms() is empty.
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
        // fullVersion holds a pointer, and its low 32 bits are used as the address of the string
        // in the JVM's space.
        int p = (int) jvm.jvm().getField("fullVersion").getValue();
        System.out.println("fullversion: " + jvm.space.readString(p));
    }

    /**
     * The default report: title, time, and per address space its TCBs and JVMs, then the stacks.
     */
    public void doStuff() {
        printtitle();
        printtime();
        for (int i = 0; i < spaces.length; i++) {
            System.out.println("asid " + spaces[i] + ": " + spaces[i].tcbs().length + " tcbs, " + spaces[i].jvms().length + " jvms");
            Jvm[] j = spaces[i].jvms();
            for (int k = 0; k < j.length; k++) {
                // The heap bounds are the curHeapMin and curHeapMax values read when the Jvm was
                // built.
                System.out.println("    jvm " + hex(j[k].jvmp) + " heap " + hex(j[k].heapBase) + " - " + hex(j[k].heapLimit));
            }
        }
        printStacks();
    }

    public void disassemble() throws Exception {
        // Disassembles in the default JVM's space, or in the first space when there is no JVM.
        new Engine(getDefaultAddressSpace()).disassemble(null, disassembleAddress, disassembleLength);
    }

    /**
     * dumpstorageLength words from dumpstorageAddress, four to a line.
     */
    public void dumpstorage() throws Exception {
        AddressSpace as = getDefaultAddressSpace();
        // i steps by four words per output line: with a length of 6, the lines start at the
        // address and at address+16, and hold four and two words.
        for (int i = 0; i < dumpstorageLength; i += 4) {
            StringBuffer line = new StringBuffer(hex(dumpstorageAddress + 4 * i) + ":");
            // k stops at dumpstorageLength, so the last line may be short.
            for (int k = i; k < i + 4 && k < dumpstorageLength; k++) {
                line.append(" ").append(pad(as.readInt(dumpstorageAddress + 4 * k)));
            }
            System.out.println(line);
        }
    }

    /**
     * Pads to eight hex digits by prefixing seven zeros and keeping the last eight: 0x1a gives
     * 0000001a. A negative word already has eight digits, so -1 gives ffffffff.
     */
    static String pad(int word) {
        String h = "0000000" + hex(word);
        return h.substring(h.length() - 8);
    }

    /**
     * The native (DSA) stack of every TCB.
     */
    public void dumpnative() {
        // Unlike printStacks, this lists every TCB, Java or not, with each DSA's address before
        // its frame.
        for (int i = 0; i < spaces.length; i++) {
            Tcb[] t = spaces[i].tcbs();
            for (int k = 0; k < t.length; k++) {
                System.out.println("tcb " + t[k].hexId() + " in asid " + spaces[i]);
                Dsa[] d = t[k].dsas();
                for (int n = 0; n < d.length; n++) {
                    System.out.println("    " + hex(d[n].address) + " " + new NativeFrame(d[n]));
                }
            }
        }
    }

    public void dumpclasses() throws Exception {
        // Classes come from the default JVM's system loader cache, in bucket order.
        for (Enumeration e = getDefaultJvm().getClasses(); e.hasMoreElements(); ) {
            HeapClass c = (HeapClass) e.nextElement();
            System.out.println(hex(c.getAddress()) + " " + c);
        }
    }

    /**
     * The class at address: name, superclass, fields and methods.
     */
    public void dumpclass(int address) throws Exception {
        HeapClass c = getDefaultJvm().getClass(address);
        // cbSuperclass can be null, and string concatenation then prints it as null.
        System.out.println("class " + c + " at " + hex(address) + " super " + c.cbSuperclass());
        HeapField[] f = c.getFields();
        for (int i = 0; i < f.length; i++) System.out.println("    field " + f[i]);
        HeapMethod[] m = c.getMethods();
        for (int i = 0; i < m.length; i++) System.out.println("    method " + m[i] + " mb = " + hex(m[i].mb()));
    }

    /**
     * The environment variables of each Java address space (CAA+752 -> +88 -> EBCDIC strings).
     */
    public void dumpproperties() throws Exception {
        for (int i = 0; i < spaces.length; i++) {
            Tcb[] t = spaces[i].tcbs();
            for (int k = 0; k < t.length; k++) {
                // The CAA is read before the Java check, but a TCB is used only if it is Java and
                // its CAA is nonzero.
                int caa = t[k].caa();
                if (!t[k].isJava() || caa == 0) continue;
                AddressSpace as = spaces[i];
                // environ is a zero-terminated array of word pointers, one per variable, so the
                // loop below ends at the first zero word.
                int environ = as.readInt(as.readInt(caa + 752) + 88);
                for (int n = 0, p; (p = as.readInt(environ + n)) != 0; n += 4) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    // Each variable is copied byte by byte up to its NUL, and only then decoded as
                    // code page 1047.
                    for (int c; (c = as.readUnsignedByte(p++)) != 0; ) b.write(c);
                    System.out.println(Cp1047.getString(b.toByteArray(), 0, b.size()));
                }
                // Only the first qualifying TCB of each space is printed, so each space's
                // variables appear once.
                break;
            }
        }
    }

    /**
     * The methodblock at address.
     */
    public void dumpmdata(int address) throws Exception {
        HeapMethod m = new HeapMethod(getDefaultJvm(), address);
        System.out.println("method " + m.fullname() + " mb = " + hex(address) + " code = " + hex(m.mbCode())
            + " compiled code = " + hex(m.mbCompiledCode()));
    }

    /**
     * The HPI trace table's records as TraceEntry: name (format), type, psw, tcb, tod, offset.
     */
    public void systrace() throws Exception {
        // Scans every page of the default space word by word for the table header; the word
        // comparison filters before the string read confirms the match.
        AddressSpace as = getDefaultAddressSpace();
        for (Enumeration e = as.getPages(); e.hasMoreElements(); ) {
            Page p = (Page) e.nextElement();
            int[] data = p.getIntArray();
            for (int i = 0; i < data.length; i++) {
                int t = p.getAddress() + 4 * i;
                if (data[i] != 0x2a2a2a4a || !as.readString(t).equals("***JAVA_TRACE_TABLE****")) continue;
                // Header words: +52 is the buffer start, +48 the end, and +32 the offset of the
                // first record from the start.
                int start = as.readInt(t + 52), end = as.readInt(t + 48);
                // Each record begins with its length, and r advances by that length; the walk
                // stops at the end or at a length outside 32..99, so a zero length cannot loop
                // forever.
                for (int r = start + as.readInt(t + 32), n; r < end && (n = as.readInt(r)) >= 32 && n < 100; r += n) {
                    int format = as.readInt(r + 4);
                    // Record layout: +4 is a format string pointer (0 gives a null name), and +8
                    // and +12 are the high and low TOD words. The low word is masked so its sign
                    // does not spread into the high half: high 1 and low 0x80000000 give
                    // 0x180000000. The printed offset is relative to the buffer start.
                    TraceEntry te = new TraceEntry(format == 0 ? null : as.readString(format), "hpi", 0, as.readInt(r + 16),
                        ((long) as.readInt(r + 8) << 32) | (as.readInt(r + 12) & 0xffffffffL), r - start);
                    System.out.println(te.functionName + " type " + te.typeString + " psw " + hex(te.psw) + " tcb " + hex(te.tcb)
                        + " " + AddressSpace.mvsClockToDate(te.tod) + " offset " + hex(te.offset));
                }
            }
        }
    }

    /**
     * The native and Java frames of every Java TCB, with register reg and the args when asked.
     */
    public void printStacks() {
        for (int i = 0; i < spaces.length; i++) {
            Tcb[] t = spaces[i].tcbs();
            for (int k = 0; k < t.length; k++) {
                if (!t[k].isJava()) continue;
                // Register reg is shown only when reg is at least 0 and the TCB has failing
                // registers.
                int[] r = t[k].failingRegisters();
                System.out.println("tcb " + t[k].hexId() + " ee " + hex(t[k].ee())
                    + (reg >= 0 && r != null ? " r" + reg + " = " + pad(r[reg]) : ""));
                Dsa[] d = t[k].dsas();
                for (int n = 0; n < d.length; n++) {
                    System.out.println("    " + new NativeFrame(d[n]) + (printArgs ? " dsa " + hex(d[n].address) : ""));
                }
                // Java frames follow the native frames; a TCB with no Java stack prints none.
                DvJavaStack js = t[k].getJavaStack();
                for (int n = 0; js != null && n < js.getNumFrames(); n++) {
                    DvJavaFrame f = js.getFrame(n);
                    // With printArgs set, each native frame also shows its DSA address and each
                    // Java frame its args value, both in hex.
                    System.out.println("    " + f + (printArgs ? " args " + Long.toHexString(f.getArgs()) : ""));
                }
            }
        }
    }

    public void dumpapars() {
        // Prints a fixed message and reads nothing from the dump.
        System.out.println("apars: not available in this dump");
    }

    /**
     * The verbose GC text of the default JVM: STGlobal's verbosegc_buffer.
     */
    public void dumpverbosegc() throws Exception {
        Jvm jvm = getDefaultJvm();
        int p = (int) jvm.jvm().getField("facade.st.dataP").deReference().getField("verbosegc_buffer").getValue();
        System.out.println(jvm.space.readString(p));
    }

    /**
     * Walks the heap's chunks and checks each live object's class.
     */
    public void verifyheap() throws Exception {
        final Jvm jvm = getDefaultJvm();
        // A one-element array holds the count because the anonymous handler can capture only final
        // locals.
        final int[] bad = new int[1];
        // Dead chunks are skipped because includeDead is false. Each error the scan reports is
        // printed and counted. After a bad object the scan continues with the next chunk, but a
        // zero size ends it.
        jvm.scanHeap(new NullHandler() {
            public void error(String msg) {
                System.out.println(msg);
                bad[0]++;
            }
        }, false, true);
        System.out.println("heap " + hex(jvm.heapBase) + " - " + hex(jvm.heapLimit) + " verified, " + bad[0] + " errors");
    }

    /**
     * The free chunks of the heap (dead chunks in the chunk walk).
     */
    public void verifysubpools() throws Exception {
        Jvm jvm = getDefaultJvm();
        int free = 0;
        for (int chunk = jvm.heapBase, size; chunk < jvm.heapLimit; chunk += size) {
            // The mask drops the top two bits and the low three bits: a header of 0x40000021 gives
            // size 0x20.
            size = jvm.space.readInt(chunk) & 0x3ffffff8;
            // A zero size would never advance the walk, so the method aborts instead.
            if (size == 0) throw new Exception("zero sized chunk at " + hex(chunk));
            if (!jvm.isLiveChunk(chunk)) {
                System.out.println("free chunk " + hex(chunk) + " size " + hex(size));
                free += size;
            }
        }
        // The total counts whole chunks, headers included, and is printed in hex.
        System.out.println("total free = " + hex(free));
    }

    /**
     * The objects whose chunk header has the dosed bit (0x2).
     */
    public void printdosed() throws Exception {
        Jvm jvm = getDefaultJvm();
        for (Enumeration e = jvm.getHeap().getObjects(); e.hasMoreElements(); ) {
            HeapObject o = (HeapObject) e.nextElement();
            // The chunk header is the word just before the object, because objects start four
            // bytes into their chunk.
            if ((jvm.space.readInt(o.getAddress() - 4) & 2) != 0) System.out.println("dosed " + o);
        }
    }

    /**
     * The static references of every class, sorted by object.
     */
    public void printroots() throws Exception {
        PinnedObjects roots = new PinnedObjects();
        for (Enumeration e = getDefaultJvm().getClasses(); e.hasMoreElements(); ) {
            HeapClass c = (HeapClass) e.nextElement();
            int[] refs = c.staticReferences();
            // Each static reference is added with the address of the class that holds it as its
            // reason.
            for (int i = 0; i < refs.length; i++) roots.add(refs[i], c.getAddress());
        }
        roots.sort();
        // Objects and reasons are read by the same index after the sort.
        for (int i = 0; i < roots.objects.size(); i++) {
            System.out.println("root " + hex(roots.objects.get(i)) + " static of class " + hex(roots.reasons.get(i)));
        }
    }

    /**
     * The object at address and its fields.
     */
    public void dumpobject(int address) throws Exception {
        HeapObject o = new HeapObject(getDefaultJvm().getHeap(), address);
        // Fields are read through the class found from the object's own header.
        HeapClass c = getDefaultJvm().getObjectClass(address);
        System.out.println("object " + o + " class " + c);
        // Walks up the superclass chain so inherited instance fields print too; the walk stops at
        // an array or primitive class, or when no superclass remains.
        for (; c != null && !c.isArray() && !c.isPrimitive(); c = c.cbSuperclass()) {
            HeapField[] f = c.getFields();
            for (int i = 0; i < f.length; i++) {
                if (!f[i].fbIsStatic()) System.out.println("    " + f[i].fbName() + " = " + o.getField(f[i]));
            }
        }
    }
}
