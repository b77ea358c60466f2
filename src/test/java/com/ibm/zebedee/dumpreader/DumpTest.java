package com.ibm.zebedee.dumpreader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.sample.SvcDumpWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpTest {

    @TempDir
    File dir;

    static Map pages(int... addresses) {
        Map pages = new HashMap();
        for (int a : addresses) {
            pages.put(a, new byte[4096]);
        }
        return pages;
    }

    static void putInt(Map pages, int address, int value) {
        ByteBuffer.wrap((byte[]) pages.get(address & -4096)).putInt(address & 4095, value);
    }

    @Test
    void headerTimeAndSeveralAddressSpaces() throws Exception {
        // 2000-01-01 00:00 UTC is 3155673600 s after the TOD epoch 1900-01-01; bit 51 = 1 us.
        long tod = 3155673600000000L << 12;
        SvcDumpWriter w = new SvcDumpWriter("JVM DUMP OF TESTJOB", tod, 0x1100, 0x1200, 345);
        Map first = pages(0x3000, 0x1000);
        putInt(first, 0x1000, 0x3a3a3a3a);
        Map second = pages(0x1000);
        putInt(second, 0x1000, 0x3b3b3b3b);
        w.addAddressSpace(0x3a, new int[] {0x5000, 0x5100}, first);
        w.addAddressSpace(0x3b, new int[0], second);
        String path = new File(dir, "two.dmp").getPath();
        w.write(path);

        assertTrue(Dump.isValid(path));
        Dump dump = new Dump(path);
        assertEquals("JVM DUMP OF TESTJOB", dump.getTitle());
        assertEquals(946684800000L, dump.getCreationTime());
        assertEquals(0x1100, dump.getJvmRas());
        assertEquals(0x1200, dump.getTypedefs());
        assertEquals(345, dump.getTypedefsLen());
        AddressSpace[] spaces = dump.getAddressSpaces();
        assertEquals(2, spaces.length);
        assertEquals(0x3a, spaces[0].getAsid());
        assertArrayEquals(new long[] {0x5000, 0x5100}, spaces[0].getTcbAddresses());
        assertArrayEquals(new long[] {0x1000, 0x3000}, spaces[0].getPageAddresses());
        assertEquals(0x3b, spaces[1].getAsid());
        assertEquals(0, spaces[1].getTcbAddresses().length);
        assertEquals(0x3a3a3a3a, spaces[0].readInt(0x1000));
        assertEquals(0x3b3b3b3b, spaces[1].readInt(0x1000));
        assertFalse(spaces[1].isValid(0x3000));

        File other = new File(dir, "other.dmp");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("SDFF....".getBytes());
        }
        assertFalse(Dump.isValid(other.getPath()));
        assertThrows(IOException.class, () -> new Dump(other.getPath()));
    }

    @Test
    void unalignedReadsCrossPagesAndMissingPagesThrow() throws Exception {
        Map p = pages(0x1000, 0x2000, 0x4000);
        putInt(p, 0x1ffc, 0x11223344);
        putInt(p, 0x2000, 0x55667788);
        putInt(p, 0x2004, 0x41420000);
        SvcDumpWriter w = new SvcDumpWriter("T", 0, 0, 0, 0);
        w.addAddressSpace(1, new int[0], p);
        String path = new File(dir, "pages.dmp").getPath();
        w.write(path);
        AddressSpace space = new Dump(path).getAddressSpaces()[0];

        assertEquals(0x33445566, space.readInt(0x1ffe));
        assertEquals((short) 0x4455, space.readShort(0x1fff));
        assertEquals(0x2233445566778841L, space.readLong(0x1ffd));
        assertEquals(0x88, space.read(0x2003));
        byte[] b = new byte[3];
        space.read(0x1fff, b, 0, 3);
        assertArrayEquals(new byte[] {0x44, 0x55, 0x66}, b);
        assertEquals("AB", space.readAsciiString(0x2004));

        AddressSpaceImageInputStream in = space.getImageInputStream();
        in.seek(0x1ffd);
        assertEquals(0x22334455, in.readInt());
        assertEquals((short) 0x6677, in.readShort());
        assertEquals(0x2003, in.getStreamPosition());

        assertTrue(space.isValid(0x2fff));
        assertFalse(space.isValid(0x3000));
        assertThrows(IOException.class, () -> space.readInt(0x2ffe));
        assertThrows(IOException.class, () -> space.read(0x3000));
        in.seek(0x3ffe);
        assertThrows(IOException.class, () -> in.readInt());
    }
}
