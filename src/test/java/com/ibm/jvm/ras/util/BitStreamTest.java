/*
 * Round-trips bit fields through BitStream and numbers through NumberStream, both on their own and
 * interleaved on one shared BitStream.
 */
package com.ibm.jvm.ras.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BitStreamTest {

    @Test
    void bitsRoundTripMostSignificantFirst() {
        BitStream b = new BitStream();
        // Bits go most significant first: 1 in two bits is 01, read back below as 0 and then 1.
        b.writeIntBits(1, 2);
        b.writeIntBits(0, 6);
        b.writeIntBits(0xab, 8);
        b.writeIntBits(-1, 32);
        b.writeLongBits(0x8000000000000001L, 64);
        // 2 + 6 + 8 + 32 + 64 = 112 bits is 3.5 words of 32 bits, and nextWord rounds up to word
        // 4.
        b.nextWord(true);
        assertEquals(4, b.getOffset());
        b.writeIntBits(5, 3);
        // Writes 63 in 6 bits at word 0, bit 2, over the 0 written there, so the read below gives
        // 63.
        b.writeIntBits(63, 6, 0, 2);    // back-patch in the first word

        b.setOffset(0);
        assertEquals(0, b.readIntBits(1));
        assertEquals(1, b.readIntBits(1));
        assertEquals(63, b.readIntBits(6));
        // The eight bits come back as 171, not as a negative number.
        assertEquals(0xab, b.readIntBits(8));    // zero-extended
        assertEquals(-1, b.readIntBits(32));
        b.setOffset(1);
        // Word 1 starts at bit 32. Skipping 16 bits passes the rest of the -1 and lands on the
        // long at bit 48.
        b.readIntBits(16);
        assertEquals(0x8000000000000001L, b.readLongBits(64));
        assertEquals(5, b.readIntBits(3, 4, 0));
        assertEquals(63, b.readIntBits(6, 0, 2));
    }

    @Test
    void numbersRoundTripOnOwnAndSharedStreams() {
        // The values cross the byte, short and int boundaries, and -1 sets all 64 bits.
        long[] values = {0, 255, 256, 65535, 65536, 0xffffffffL, 0x100000000L, -1};
        NumberStream ns = new NumberStream(false);
        for (long v : values) ns.writeLong(v);
        assertEquals(values.length, ns.elementCount());
        ns.rewind();
        for (long v : values) {
            assertTrue(ns.hasMore());
            assertEquals(v, ns.readLong());
        }
        assertFalse(ns.hasMore());
        // Only the low 32 bits are kept: 0xffffffff becomes -1 and 0x100000000 becomes 0.
        assertArrayEquals(new int[] {0, 255, 256, 65535, 65536, -1, 0, -1}, ns.toIntArray());
        ns.clear();
        assertEquals(0, ns.elementCount());

        // values between other bits of a shared stream
        BitStream shared = new BitStream();
        NumberStream refs = new NumberStream(false);
        shared.writeIntBits(5, 3);
        // refs writes into the shared stream after the 3 bits already written there.
        refs.setBitStream(shared);
        refs.writeLong(0x1000);
        refs.writeLong(7);
        refs.flush();
        shared.writeIntBits(2, 3);
        shared.setOffset(0);
        assertEquals(5, shared.readIntBits(3));
        // Set again after the 3-bit read, so refs continues from where the shared stream now
        // stands.
        refs.setBitStream(shared);
        assertEquals(0x1000, refs.readLong());
        assertEquals(7, refs.readLong());
        assertEquals(2, shared.readIntBits(3));
    }
}
