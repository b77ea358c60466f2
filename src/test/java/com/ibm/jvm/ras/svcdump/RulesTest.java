/*
 * Opens the shared sample dump from ExamplesTest and checks, at known addresses, the heap's object
 * enumeration and liveness checks, the class lookup for objects, one TCB's DSA back chain and the
 * lookup of JIT code by pc. The dump is built once and shared with other classes, so these tests
 * only read it.
 */
package com.ibm.jvm.ras.svcdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.findroots.NullHandler;

import java.util.Enumeration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the svcdump jobs rest on: the heap's chunk walk and liveness, object classes, the DSA
 * back chain and the heap scan's two callback families.
 */
class RulesTest {

    static Dump dump;
    static Jvm jvm;

    @BeforeAll
    static void open() throws Exception {
        dump = ExamplesTest.sample();
        jvm = dump.getDefaultJvm();
    }

    @Test
    void chunkWalkAndLiveness() throws Exception {
        int n = 0;
        // The loop body is empty and the count happens in the header, so n is the number of
        // objects enumerated: 24.
        for (Enumeration e = jvm.getHeap().getObjects(); e.hasMoreElements(); e.nextElement()) n++;
        assertEquals(24, n);
        // the dead 16-byte chunk after LocalCache, then the int[]
        assertFalse(jvm.isLiveChunk(0x1004bc));
        assertTrue(jvm.isLiveChunk(0x1004c8));
        assertFalse(jvm.stIsValidHandle(0x1004c0));
        assertTrue(jvm.stIsValidHandle(0x1004cc));
        // Slot 0 counts dump callbacks and slot 1 counts error reports.
        int[] live = new int[2], all = new int[2];
        jvm.scanHeap(counter(live), false, true);
        // The two scans differ only in the first flag. Only the second one reports errors: 2 of
        // them.
        jvm.scanHeap(counter(all), true, true);
        assertEquals(2 * 24, live[0]);
        assertEquals(0, live[1]);
        // the dead chunk and the free rest of the heap hold no objects
        assertEquals(2 * 24, all[0]);
        assertEquals(2, all[1]);
    }

    /**
     * primitiveArrayDump adds 2 and every other dump callback adds 1. A total of 2 * 24 therefore
     * means each of the 24 objects scores two, as with one call in each callback family.
     */
    static NullHandler counter(int[] calls) {
        return new NullHandler() {
            public void instanceDump(int id, String cl, int[] refs, int size) {calls[0]++;}
            public void instanceDump(int id, int cl, int[] refs) {calls[0]++;}
            public void classDump(int id, String cl, int[] refs, int size) {calls[0]++;}
            public void classDump(int id, int sup, String name, int size, int[] refs) {calls[0]++;}
            public void objectArrayDump(int id, String cl, int[] refs, int size) {calls[0]++;}
            public void objectArrayDump(int id, int cl, int[] refs) {calls[0]++;}
            public void primitiveArrayDump(int id, int type, int length) {calls[0] += 2;}
            public void error(String msg) {calls[1]++;}
        };
    }

    @Test
    void objectClasses() throws Exception {
        assertEquals("java/lang/String", jvm.getObjectClass(0x1003e4).getName());
        assertEquals("java/lang/Class", jvm.getObjectClass(0x100004).getName());
        assertEquals("array of java/lang/Object", jvm.getObjectClass(0x10048c).getName());
        assertEquals("array of char", jvm.getObjectClass(0x1003cc).getName());
        assertEquals("array of int", jvm.getObjectClass(0x1004cc).getName());
        // HeapObject's toString gives a String's text. This holds only for the first sample dump
        // of a run, which sample() guarantees.
        assertEquals("hello", new HeapObject(jvm.getHeap(), 0x1003e4).toString());
        assertNull(jvm.getHeap().getClass("no/such/Class"));
    }

    @Test
    void dsaBackChain() throws Exception {
        Tcb tcb = dump.getDefaultAddressSpace().getTcb(0x10000);
        // The DSA at 0x20400 has 4 predecessors, and the TCB holds 5 DSAs in all.
        Dsa d = new Dsa(tcb, 0x20400, false);
        assertEquals(4, d.prevCount());
        assertEquals("abort", d.function());
        assertEquals("LIBJVM", d.program());
        assertEquals(28, d.offset());
        assertEquals("callMethod", d.previous().function());
        assertEquals(5, tcb.dsas().length);
        // +4 holds 0x20200, whose forward chain is 0x20300
        assertThrows(Exception.class, () -> new Dsa(tcb, 0x20104, false));
        // An address outside the chain yields an "(unknown" function name instead of throwing.
        assertTrue(new Dsa(tcb, 0x11000, false).function().startsWith("(unknown"));
        assertFalse(dump.getDefaultAddressSpace().getTcb(0x10400).isKnownType());
        Dll[] dlls = dump.getDefaultAddressSpace().dlls();
        assertEquals("libjvm.so", dlls[0].getName());
        assertEquals(0x50000, dlls[0].getWsa());
    }

    @Test
    void jitPcToMethod() throws Exception {
        assertEquals("get (Ljava/lang/Object;)Ljava/lang/Object;", JavaFrame.search_committed_code(jvm, 0x16010).toString());
        // 0x16010 lies in the committed code 0x16000 to 0x160ff that JitMemory prints; 0x17010
        // lies outside it and gives null.
        assertNull(JavaFrame.search_committed_code(jvm, 0x17010));
    }
}
