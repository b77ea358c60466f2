/*
 * Finds every heap object of one fixed loader class in the dump's default JVM and follows its
 * loaderCachePointer field to a bucket table of 101 slots. For each non-empty slot it prints the
 * class block the slot leads to. A block whose mirror word does not point back to itself is
 * flagged. All work happens in main, and the program exits early if the class is not in the heap.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Heap;
import com.ibm.jvm.ras.svcdump.HeapClass;
import com.ibm.jvm.ras.svcdump.HeapField;
import com.ibm.jvm.ras.svcdump.HeapObject;
import com.ibm.jvm.ras.svcdump.Jvm;

import java.util.Enumeration;

public class LoaderCache
{

    public static void main(String[] args)
    {
        try
        {
            String className = new String("com/ibm/etools/archive/util/ArchiveFileDynamicClassLoader"); 
            
            Dump dump = new Dump(args[0]);
            Jvm jvm = dump.getDefaultJvm();
            AddressSpace AddressSpace = dump.getDefaultAddressSpace();

            Heap heap = jvm.getHeap();
            HeapClass hc = heap.getClass(className);
            if (hc == null)
            {
                System.out.println("could not find class: " + className);
                System.exit(0);
            }

            HeapField hf = hc.getField("loaderCachePointer");

            int cb_offset = CType.offsetof("ClassCacheEntry", "cb", -1);
            int shadow_offset = CType.offsetof("ClassLoaderShadow", "cache", 0);
            int table_offset = CType.offsetof("ClassCacheTable", "utf8_bucket", -1);
            int recordOffset = CType.offsetof("LoaderCacheEntry", "cache", 0);
            // Two offsets are summed: mirrored_data within the class object plus self within that
            // data, giving the self word's position from the start of the class block; 0x8 more is
            // added at the read.
            int mirrorOffset = CType.offsetof("Classjava_lang_Class", "mirrored_data", -1) + CType.offsetof("MirroredClassData", "self", -1);
            
            Enumeration objects = heap.getObjects();
            while (objects.hasMoreElements())
            {
                HeapObject obj = (HeapObject) objects.nextElement();
                if (obj.getHeapClass().equals(hc))
                {
                    System.out.println("found object at " + hex(obj.getAddress()) + " points to " + obj.getField(hf));
                    // The field is read as a long and narrowed to a 32-bit address; zero means the
                    // loader has no cache, and it is skipped.
                    int hashTable = (int) obj.getLongField(hf);
                    if (hashTable != 0)
                    {
                        // The cache's position in the shadow and the bucket array's position in
                        // the table are added, so one read yields the bucket array's base address.
                        int baseAddress = AddressSpace.readInt(hashTable + shadow_offset + table_offset);
                        System.out.println(" which points to " + hex(baseAddress));

                        for (int i = 0; i < LOADER_CACHE_TABLE_SIZE; i++)
                        {
                            // Slots are 4-byte addresses, so slot i is at base + 4*i; for example,
                            // slot 3 is at base + 12.
                            int element = AddressSpace.readInt(baseAddress + (i * 4));
                            if (element != 0)
                            {
                                System.out.println("    this then points to " + hex(element));

                                int classBlock = AddressSpace.readInt(element + recordOffset + cb_offset);
                                System.out.print("         which then points to " + hex(classBlock));

                                int mirrorAddress = AddressSpace.readInt(classBlock + mirrorOffset + 0x8);
                                // A block whose self word equals its own address just ends the
                                // line; any other value marks the line.
                                if(mirrorAddress == classBlock)
                                	System.out.println("");
                                else
                                    System.out.println(" is a NOT classblock ");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Oops: " + e);
            e.printStackTrace();
        }
    }

    static String hex(int i)
    {
        return Integer.toHexString(i);
    }

    /**
     * Number of buckets read from every cache table; slots beyond it are never read.
     */
    static final int LOADER_CACHE_TABLE_SIZE = 101;
}
