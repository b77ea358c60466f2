/*
 * Exercises the growable int and long arrays. It covers sorting in place, sorting that carries a
 * listener or a parallel array along, descending sort and binary search on a sorted array. The
 * small of helper builds an IntegerArray by adding each value in turn.
 */
package com.ibm.jvm.ras.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PrimitiveArrayTest {

    static IntegerArray of(int... values) {
        IntegerArray a = new IntegerArray();
        for (int v : values) a.add(v);
        return a;
    }

    @Test
    void sortMovesListenerAndParallelArraysInStep() {
        IntegerArray ids = of(30, -5, 10, 20, 10);
        final IntegerArray tags = of(3, 0, 1, 2, 9);
        ids.sort(new SortListener() {
            public void swap(int i, int j) {
                tags.swap(i, j);
            }
        });
        assertArrayEquals(new int[] {-5, 10, 10, 20, 30}, ids.toArray());
        // Only the unique keys are checked: -5 carried tag 0, 20 tag 2 and 30 tag 3. The two 10s
        // carry 1 and 9 in an order the test leaves open.
        assertEquals(0, tags.get(0));
        assertEquals(2, tags.get(3));
        assertEquals(3, tags.get(4));

        // ties are ordered by the other array
        IntegerArray dags = of(2, 1, 2, 1, 2);
        IntegerArray members = of(50, 40, 10, 30, 20);
        dags.sort(members);
        assertArrayEquals(new int[] {1, 1, 2, 2, 2}, dags.toArray());
        // The 1s carried 40 and 30, which are ordered as 30, 40; the 2s carried 50, 10 and 20,
        // which are ordered as 10, 20, 50.
        assertArrayEquals(new int[] {30, 40, 10, 20, 50}, members.toArray());

        IntegerArray counts = of(1, 5, 3, 5);
        IntegerArray which = of(0, 1, 2, 3);
        counts.reverseSort(which);
        assertArrayEquals(new int[] {5, 5, 3, 1}, counts.toArray());
        // Descending by count, the tied 5s keep their partners in ascending order, 1 then 3.
        assertArrayEquals(new int[] {1, 3, 2, 0}, which.toArray());
    }

    @Test
    void sortsAcrossChunksAndLongs() {
        IntegerArray a = new IntegerArray();
        // 7919 shares no factor with 10000, so i*7919 mod 10000 visits each value from 0 to 9999
        // exactly once in scrambled order. The largest product, about 79 million, fits in an int.
        for (int i = 0; i < 10000; i++) a.add((i * 7919) % 10000);
        a.sort();
        for (int i = 0; i < 10000; i++) assertEquals(i, a.get(i));

        LongArray l = new LongArray();
        // 2^32 needs more than 32 bits and -1 is negative, so the expected order -1, 7, 2^32 holds
        // only if the full signed 64-bit value is compared.
        l.add(0x100000000L);
        l.add(7);
        l.add(-1);
        l.sort();
        assertEquals(-1, l.get(0));
        assertEquals(0x100000000L, l.get(2));
    }

    @Test
    void binarySearch() {
        IntegerArray a = of(-8, 2, 2, 2, 9, 40);
        // -1 is expected for a value that is absent, one above the last element and an empty
        // array.
        assertEquals(-1, a.indexOf(3));
        assertEquals(0, a.indexOf(-8));
        assertEquals(5, a.indexOf(40));
        // With three 2s, the test only requires that the index found holds 2, not which of the
        // three it is.
        assertEquals(2, a.get(a.indexOf(2)));
        assertEquals(-1, a.indexOf(41));
        assertEquals(-1, new IntegerArray().indexOf(0));

        // nearestIndexOf is expected to give the last index whose value is not greater than the
        // key. 8 falls between the 2 at index 3 and 9, so it gives 3. An exact 9 gives 4, anything
        // past 40 gives 5, and a key below -8 gives -1.
        assertEquals(-1, a.nearestIndexOf(-9));
        assertEquals(3, a.nearestIndexOf(8));
        assertEquals(4, a.nearestIndexOf(9));
        assertEquals(5, a.nearestIndexOf(1000));
    }
}
