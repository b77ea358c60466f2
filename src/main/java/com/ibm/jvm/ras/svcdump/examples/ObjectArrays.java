/*
 * For each dump named on the command line, walks the heap of the JVM with the most objects. It
 * counts arrays, their null and non-null children, all objects and chunk sizes, and prints the
 * per-dump figures. Grand totals are printed at the end. Each dump's counters start at zero and
 * are added to the totals even if reading that dump fails partway, since the catch only prints the
 * error.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Heap;
import com.ibm.jvm.ras.svcdump.HeapObject;
import com.ibm.jvm.ras.svcdump.Jvm;

import java.util.Enumeration;

public class ObjectArrays {

    public static void main(String[] argv) {
        int totalNumObjectArrays = 0;
        int totalNumChildren = 0;
        int totalNumNulls = 0;
        int totalTotalObjects = 0;
        int totalTotalSize = 0;
        int totalTotalArraySize = 0;

        for (int i = 0; i < argv.length; i++) {
            int numObjectArrays = 0;
            int numChildren = 0;
            int numNulls = 0;
            int totalObjects = 0;
            int totalSize = 0;
            int totalArraySize = 0;

            System.out.println("processing " + argv[i]);

            try {
                Dump dump = new Dump(argv[i]);
                Jvm jvm = dump.getJvmWithMostObjects();
                Heap heap = jvm.getHeap();

                for (Enumeration obs = heap.getObjects(); obs
                        .hasMoreElements();) {
                    HeapObject ob = (HeapObject) obs.nextElement();

                    // Every object whose class reports isArray is counted here. Its children are
                    // split by address: 0 counts as a null slot, and anything else counts as a
                    // child.
                    if (ob.getHeapClass().isArray()) {
                        numObjectArrays++;
                        // Array chunks are also added to totalSize below, so totalArraySize is a
                        // part of totalSize, not a separate amount.
                        totalArraySize += ob.getChunkSize();

                        HeapObject children[] = ob.getChildren();
                        for (int j = 0; j < children.length; j++) {
                            if (children[j].getAddress() == 0)
                                numNulls++;
                            else
                                numChildren++;
                        }
                    }

                    totalObjects++;
                    // Progress is printed every 100000 objects, for example at 100000 and 200000.
                    if ((totalObjects % 100000) == 0)
                        System.out.println("done " + totalObjects);
                    
                    totalSize += ob.getChunkSize();
                }

            } catch (Throwable t) {
                // Throwable is caught, so even an Error on one dump still lets the next dump be
                // processed.
                System.out.println("Oops: " + t);
            }

            System.out.println("numObjectArrays = " + numObjectArrays);
            System.out.println("numChildren = " + numChildren);
            System.out.println("numNulls = " + numNulls);
            System.out.println("totalObjects = " + totalObjects);
            System.out.println("totalSize = " + totalSize);
            System.out.println("totalArraySize = " + totalArraySize);

            // Counts gathered before a failure in this dump are added too.
            totalNumObjectArrays += numObjectArrays;
            totalNumChildren += numChildren;
            totalNumNulls += numNulls;
            totalTotalObjects += totalObjects;
            totalTotalSize += totalSize;
            totalTotalArraySize += totalArraySize;
        }

        System.out.println("total numObjectArrays = " + totalNumObjectArrays);
        System.out.println("total numChildren = " + totalNumChildren);
        System.out.println("total numNulls = " + totalNumNulls);
        System.out.println("total totalObjects = " + totalTotalObjects);
        System.out.println("total totalSize = " + totalTotalSize);
        System.out.println("total totalArraySize = " + totalTotalArraySize);
    }

    static String hex(int i) {
        return Integer.toHexString(i);
    }
}
