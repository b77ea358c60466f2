/*
 * Counts how often each 32-bit value occurs in the pages of the dump's default address space
 * outside the Java heap. It then prints every value seen more than 100 times, with its count. An
 * IntegerMap holds the counts, and a get result of -1 is treated as a value not yet seen, which
 * starts its count at 1.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Jvm;
import com.ibm.jvm.ras.svcdump.Page;
import com.ibm.jvm.ras.util.IntEnumeration;
import com.ibm.jvm.ras.util.IntegerMap;

import java.util.Enumeration;

public class MemStats {

    public static void main(String[] args) {
        IntegerMap imap = new IntegerMap();

        try {
            Dump dump = new Dump(args[0]);
            AddressSpace AddressSpace = dump.getDefaultAddressSpace();
            Jvm jvm = dump.getDefaultJvm();

            int heap_base = jvm.heapBase();
            System.out.println("heapBase = 0x" + hex(heap_base));

            int heap_limit = jvm.heapLimit();
            System.out.println("heapLimit = 0x" + hex(heap_limit));

            int j;

            Enumeration pages = AddressSpace.getPages();

            // A page is judged by its start address alone: one starting between heapBase and
            // heapLimit inclusive is skipped whole, and any other page is counted in full.
            while (pages.hasMoreElements()) {
                Page p = (Page) pages.nextElement();
                int[] data = p.getIntArray();

                // Skip the heap.
                if (p.getAddress() >= heap_base && p.getAddress() <= heap_limit)
                    continue;

                // Add elements of this page to map
                for (j = 0; j < data.length; j++) {
                    int value = data[j];
                    int cur = imap.get(value);

                    if (cur == -1)
                        imap.put(value, 1);
                    else
                        imap.put(value, cur + 1);
                }
            }

            IntEnumeration e = imap.getKeys();
            while (e.hasMoreElements()) {
                int key = e.nextInt();
                int count = imap.get(key);
                // Only counts above 100 are printed, as the count followed by the value in hex, in
                // the order the map enumerates its keys.
                if (count > 100)
                    System.out.println("" + count + " 0x"
                            + hex(key));
            }

        } catch (Exception e) {
            System.out.println("Oops: " + e);
        }
    }

    static String hex(int i) {
        return Integer.toHexString(i);
    }
}
