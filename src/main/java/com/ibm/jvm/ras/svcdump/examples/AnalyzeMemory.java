/*
 * Builds a histogram of every word in the default address space, keyed by the word's top 12 bits,
 * printing each page address as it goes and then every non-empty bucket.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Page;

import java.util.Enumeration;

/**
 * scan memory and find out what dist of values are there
 *
 */
public class AnalyzeMemory {
    public static void main(String[] args) {
	int[] counts = new int[4096];
	try {
	    Dump dump = new Dump(args[0]);
	    AddressSpace as = dump.getDefaultAddressSpace();
	    for (Enumeration e = as.getPages(); e.hasMoreElements(); ) {
		Page page = (Page )e.nextElement();
		System.out.println("page address = 0x" + Integer.toHexString(page.getAddress()));
		int[] intArray = page.getIntArray();
		for (int i=0; i<intArray.length; i++) {
		    // E.g. 0x12345678 >>> 20 is 0x123, printed back as 0x12300000 by the shift at output.
		    counts[(intArray[i] >>> (32-12))]++;  // top 12 bits
		}
	    }
	    for (int i=0; i<counts.length; i++) {
		if (counts[i] != 0) {
		    System.out.println("0x" + Integer.toHexString(i << 20) + " = " + counts[i]);
		}
	    }
	} catch (Exception ex) {
	    System.out.println("Oops: " + ex);
	}
    }
}
