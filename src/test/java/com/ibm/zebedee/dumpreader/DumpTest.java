/*
 * Builds a dump with SvcDumpWriter from a map of 4096-byte pages and reads it back through Dump.
 * It checks that reads are big-endian, that they may straddle adjacent pages, and that they throw
 * IOException when any byte falls in a page the dump lacks. The image input stream is checked for
 * the same crossing reads and for its position after them.
 */
package com.ibm.zebedee.dumpreader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.sample.SvcDumpWriter;

import java.io.File;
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
        // address & -4096 clears the low 12 bits to give the page key, and address & 4095 is the
        // offset within that page. Each int written here must therefore fit inside one page:
        // 0x1ffc is at offset 4092.
        ByteBuffer.wrap((byte[]) pages.get(address & -4096)).putInt(address & 4095, value);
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

        // Bytes 0x1ffc to 0x2007 are 11 22 33 44 55 66 77 88 41 42 00 00. A read at 0x1ffe takes
        // 33 44 from the first page and 55 66 from the second.
        assertEquals(0x33445566, space.readInt(0x1ffe));
        assertEquals((short) 0x4455, space.readShort(0x1fff));
        // Reading eight bytes from 0x1ffd gives 22 33 44 | 55 66 77 88 41.
        assertEquals(0x2233445566778841L, space.readLong(0x1ffd));
        // A single byte is returned unsigned, so 0x88 is 136, not -120.
        assertEquals(0x88, space.read(0x2003));
        byte[] b = new byte[3];
        space.read(0x1fff, b, 0, 3);
        assertArrayEquals(new byte[] {0x44, 0x55, 0x66}, b);
        // The string stops at the zero byte at 0x2006.
        assertEquals("AB", space.readAsciiString(0x2004));

        AddressSpaceImageInputStream in = space.getImageInputStream();
        in.seek(0x1ffd);
        assertEquals(0x22334455, in.readInt());
        assertEquals((short) 0x6677, in.readShort());
        // 0x1ffd plus four bytes for the int and two for the short gives position 0x2003.
        assertEquals(0x2003, in.getStreamPosition());

        assertTrue(space.isValid(0x2fff));
        assertFalse(space.isValid(0x3000));
        // The read at 0x2ffe needs 0x2ffe to 0x3001, and its last two bytes lie in the missing
        // page 0x3000.
        assertThrows(IOException.class, () -> space.readInt(0x2ffe));
        assertThrows(IOException.class, () -> space.read(0x3000));
        in.seek(0x3ffe);
        // The read at 0x3ffe needs bytes 0x3ffe and 0x3fff, which lie in the missing page, even
        // though 0x4000 is present.
        assertThrows(IOException.class, () -> in.readInt());
    }
}
