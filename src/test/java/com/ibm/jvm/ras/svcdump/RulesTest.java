package com.ibm.jvm.ras.svcdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.findroots.NullHandler;
import com.ibm.jvm.ras.sample.SvcDumpWriter;

import java.nio.file.Path;
import java.util.Enumeration;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the svcdump jobs rest on: reads through the page map, the heap's chunk
 * walk and liveness, object classes, the DSA back chain and the heap scan's two callback families.
 */
class RulesTest {

    @TempDir
    static Path dir;
    static Dump dump;
    static Jvm jvm;

    @BeforeAll
    static void open() throws Exception {
        dump = ExamplesTest.sample();
        jvm = dump.getDefaultJvm();
    }

    @Test
    void readsAcrossPagesAndGaps() throws Exception {
        TreeMap pages = new TreeMap();
        byte[] a = new byte[4096], b = new byte[4096];
        a[4094] = 0x11; a[4095] = 0x22; b[0] = 0x33; b[1] = 0x44;
        pages.put(0x1000, a);
        pages.put(0x2000, b);
        pages.put(0x5000, new byte[4096]);
        String path = dir.resolve("p.dmp").toString();
        SvcDumpWriter w = new SvcDumpWriter("t", 0, 0, 0, 0);
        w.addAddressSpace(7, new int[0], pages);
        w.write(path);
        AddressSpace as = new Dump(path).getSpaces()[0];
        assertEquals(0x11223344, as.readInt(0x1ffe));
        assertEquals(0x2233, as.readUnsignedShort(0x1fff));
        assertEquals(0x1122334400000000L, as.readLong(0x1ffe));
        assertThrows(Exception.class, () -> as.readInt(0x2ffe));
        assertFalse(as.isValid(0x3000));
        assertEquals(0x33440000, as.getBlock(0x2000)[0]);
        assertEquals(0x1122, as.getBlock(0x1000)[1023]);
        Enumeration e = as.getPages();
        assertEquals(0x1000, ((Page) e.nextElement()).getAddress());
        assertEquals(0x2000, ((Page) e.nextElement()).getAddress());
        assertEquals(0x5000, ((Page) e.nextElement()).getAddress());
        assertEquals(2, as.getMemRanges().length);
        assertEquals(0x2000, as.getMemRanges()[0].length());
        assertEquals(0, as.jvms().length);
    }

    @Test
    void chunkWalkAndLiveness() throws Exception {
        int n = 0;
        for (Enumeration e = jvm.getHeap().getObjects(); e.hasMoreElements(); e.nextElement()) n++;
        assertEquals(24, n);
        // the dead 16-byte chunk after LocalCache, then the int[]
        assertFalse(jvm.isLiveChunk(0x1004bc));
        assertTrue(jvm.isLiveChunk(0x1004c8));
        assertFalse(jvm.stIsValidHandle(0x1004c0));
        assertTrue(jvm.stIsValidHandle(0x1004cc));
        int[] live = new int[2], all = new int[2];
        jvm.scanHeap(counter(live), false, true);
        jvm.scanHeap(counter(all), true, true);
        assertEquals(2 * 24, live[0]);
        assertEquals(0, live[1]);
        // the dead chunk and the free rest of the heap hold no objects
        assertEquals(2 * 24, all[0]);
        assertEquals(2, all[1]);
    }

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
        assertEquals("hello", new HeapObject(jvm.getHeap(), 0x1003e4).toString());
        assertNull(jvm.getHeap().getClass("no/such/Class"));
    }

    @Test
    void dsaBackChain() throws Exception {
        Tcb tcb = dump.getDefaultAddressSpace().getTcb(0x10000);
        Dsa d = new Dsa(tcb, 0x20400, false);
        assertEquals(4, d.prevCount());
        assertEquals("abort", d.function());
        assertEquals("LIBJVM", d.program());
        assertEquals(28, d.offset());
        assertEquals("callMethod", d.previous().function());
        assertEquals(5, tcb.dsas().length);
        // +4 holds 0x20200, whose forward chain is 0x20300
        assertThrows(Exception.class, () -> new Dsa(tcb, 0x20104, false));
        assertTrue(new Dsa(tcb, 0x11000, false).function().startsWith("(unknown"));
        assertFalse(dump.getDefaultAddressSpace().getTcb(0x10400).isKnownType());
        Dll[] dlls = dump.getDefaultAddressSpace().dlls();
        assertEquals("libjvm.so", dlls[0].getName());
        assertEquals(0x50000, dlls[0].getWsa());
    }

    @Test
    void jitPcToMethod() throws Exception {
        assertEquals("get (Ljava/lang/Object;)Ljava/lang/Object;", JavaFrame.search_committed_code(jvm, 0x16010).toString());
        assertNull(JavaFrame.search_committed_code(jvm, 0x17010));
    }
}
