/*
 * Presents one TCB of a dumped address space as a DvThread, reading its state from the space on
 * each call instead of caching it. ee() is the gate for the Java side: isJava, tid, the Java
 * stack, jvm() and both print methods all walk the TCB chain again through it. The native stack
 * runs from failingRegisters through r13 into the Dsa chain, and the Java stack runs from execenv
 * current_frame along the prev links. Both walks stop at 1000 frames, so a chain that loops still
 * ends. Most read failures become 0, null, an empty array or a printed message rather than an
 * exception.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvJavaStack;
import com.ibm.jvm.ras.dump.format.DvNativeFrame;
import com.ibm.jvm.ras.dump.format.DvNativeStack;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvRegister;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.sdff.SDFFRegister;
import com.ibm.zebedee.le.Caa;
import com.ibm.zebedee.le.CaaNotFound;

import java.util.Vector;

/**
 * A TCB of an address space. A Java TCB leads to its execenv along TCB+312, +216, +188, +52.
 * The failing registers are the TCB's saved general registers (TCBGRS, TCB+48) and the old PSW
 * of its first request block (TCB+0 -> RB, RB+16). The LE stack segment is [CAA+32, CAA+36).
 */
public class Tcb extends DvThread {
    AddressSpace space;
    com.ibm.zebedee.mvs.Tcb tcb;
    int address;

    Tcb(AddressSpace space, com.ibm.zebedee.mvs.Tcb tcb) {
        this.space = space;
        this.tcb = tcb;
        // The cast keeps the low 32 bits, and every offset below is added to this int.
        this.address = (int) tcb.address();
    }

    public DvProcess getProcess() {return new Process(space);}
    public String id() {return Long.toHexString(tcb.address());}
    public String hexId() {return id();}

    /**
     * The execenv of a Java TCB, 0 for any other.
     */
    public int ee() {
        try {
            // Each readInt follows one pointer, and any unreadable hop throws into the empty
            // catch, giving 0. The isValid test also rejects an execenv pointer that lands on a
            // page missing from the dump.
            int ee = space.readInt(space.readInt(space.readInt(space.readInt(address + 312) + 216) + 188) + 52);
            if (ee != 0 && space.isValid(ee)) return ee;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Calls ee() again each time, so a caller that also wants the execenv walks the chain twice.
     */
    public boolean isJava() {return ee() != 0;}
    public boolean isKnownType() {return isJava() || caa() != 0;}
    public DvAddress eeAddress() {return new Address(ee());}

    /**
     * The execenv's sys_thr, 0 for a non-Java TCB.
     */
    public int tid() {
        try {
            // The sys_thr offset is looked up by name in the execenv type description, not
            // hard-coded.
            if (isJava()) return space.readInt(ee() + CType.offsetof("execenv", "sys_thr", -1));
        } catch (Exception e) {
        }
        return 0;
    }

    public int caa() {
        try {
            // Only CaaNotFound maps to 0; any other exception from Caa reaches the caller.
            return (int) new Caa(tcb).address();
        } catch (CaaNotFound e) {
            return 0;
        }
    }

    /**
     * r0..r15, PSW, PSW second word; null when not in the dump.
     */
    public int[] failingRegisters() {
        try {
            int[] r = new int[18];
            // Register i sits at TCB+48+4*i, so r13 is read from TCB+100.
            for (int i = 0; i < 16; i++) r[i] = space.readInt(address + 48 + 4 * i);
            int rb = space.readInt(address);
            r[16] = space.readInt(rb + 16);
            // r[17] is the word following the PSW at RB+16, at RB+20.
            r[17] = space.readInt(rb + 20);
            return r;
        } catch (Exception e) {
            // One unreadable word discards all 18 values.
            return null;
        }
    }

    public StackSegment[] stackSegments() {
        int caa = caa();
        try {
            // 0 from caa() means no CAA, so the result is empty; a failed read of either bound
            // also gives an empty array.
            if (caa != 0) return new StackSegment[] {new StackSegment(space.readInt(caa + 32), space.readInt(caa + 36), false)};
        } catch (Exception e) {
        }
        return new StackSegment[0];
    }

    /**
     * The DSAs from the one in failing r13 back along the chain.
     */
    public Dsa[] dsas() {
        Vector v = new Vector();
        int[] r = failingRegisters();
        try {
            // With no registers d starts as null and the result is empty. An exception from
            // previous() ends the walk but keeps the DSAs already collected.
            for (Dsa d = (r == null) ? null : new Dsa(this, r[13], false); d != null && v.size() < 1000; d = d.previous()) v.add(d);
        } catch (Exception e) {
        }
        return (Dsa[]) v.toArray(new Dsa[0]);
    }

    public DvNativeStack getNativeStack() {
        Dsa[] d = dsas();
        DvNativeFrame[] frames = new DvNativeFrame[d.length];
        for (int i = 0; i < d.length; i++) frames[i] = new NativeFrame(d[i]);
        return new NativeStack(frames);
    }

    /**
     * The Java frames from execenv current_frame back along JavaFrame prev; null for a non-Java
     * TCB.
     */
    public DvJavaStack getJavaStack() {
        if (!isJava()) return null;
        Vector v = new Vector();
        try {
            // The mask zero-extends, so an execenv at 0x80001000 becomes 2147487744 rather than
            // the negative long -2147479552.
            long frame = new CTypeObject("execenv", ee() & 0xffffffffL, space).getField("current_frame").getValue();
            // An exception ends the walk with the frames gathered so far. Because jvm() runs
            // before the first add, a TCB with no matching Jvm gets an empty stack.
            while (frame != 0 && v.size() < 1000) {
                CTypeObject f = new CTypeObject("JavaFrame", frame & 0xffffffffL, space);
                JavaFrame jf = new JavaFrame(jvm(), f);
                v.add(jf);
                frame = f.getField("prev").getValue();
            }
        } catch (Exception e) {
        }
        return new JavaStack((DvJavaFrame[]) v.toArray(new DvJavaFrame[0]));
    }

    Jvm jvm() throws Exception {
        // The execenv's jvmP is matched against each Jvm of the space. The exception when none
        // matches is caught by getJvm and getJavaStack.
        int jvmp = space.readInt(ee() + CType.offsetof("execenv", "jvmP", -1));
        Jvm[] j = space.jvms();
        for (int i = 0; i < j.length; i++) {
            if (j[i].jvmp == jvmp) return j[i];
        }
        throw new Exception("no jvm for tcb " + hexId());
    }

    public DvAddress getPSW() {
        int[] r = failingRegisters();
        return r == null ? null : new Address(r[16]);
    }

    public DvRegister[] getRegisters() {
        int[] r = failingRegisters();
        if (r == null) return new DvRegister[0];
        DvRegister[] regs = new DvRegister[r.length];
        // The mask shows each register as unsigned.
        for (int i = 0; i < 16; i++) regs[i] = new SDFFRegister("r" + i, r[i] & 0xffffffffL);
        regs[16] = new SDFFRegister("psw", r[16] & 0xffffffffL);
        regs[17] = new SDFFRegister("psw2", r[17] & 0xffffffffL);
        return regs;
    }

    public String getJvm() {
        try {
            return Integer.toHexString(jvm().jvmp);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The execenv's thread-local allocation cache.
     */
    public void printAllocCache() {
        try {
            CTypeObject c = new CTypeObject("execenv", ee() & 0xffffffffL, space).getField("alloc_cache.c.tc");
            System.out.println("tcb " + hexId() + " tid " + Dump.hex(tid()) + " alloc cache: cache_block = 0x" + Dump.hex((int) c.getField("cache_block").getValue())
                + " cache_size = " + c.getField("cache_size").getValue() + " cache_orig_size = " + c.getField("cache_orig_size").getValue());
        } catch (Exception e) {
            // Any failure to build or read the cache fields is printed here instead of being
            // thrown.
            System.out.println("tcb " + hexId() + ": no alloc cache: " + e);
        }
    }

    /**
     * The execenv's pending exception object, if any.
     */
    public void printException() {
        try {
            int exc = (int) new CTypeObject("execenv", ee() & 0xffffffffL, space).getField("exception").getValue();
            if (exc == 0) {
                System.out.println("tcb " + hexId() + ": no exception");
            } else {
                // jvm() may throw here, which ends in the catch below.
                System.out.println("tcb " + hexId() + ": exception " + new HeapObject(jvm().getHeap(), exc));
            }
        } catch (Exception e) {
            System.out.println("tcb " + hexId() + ": no exception: " + e);
        }
    }
}
