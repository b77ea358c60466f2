/*
 * Searches each address space of the dump named by args[1] for 32-bit words equal to the hex value
 * in args[0]. When args[2] is given and not zero, only the address space with that hex id is
 * searched. Each match prints the address two words before it, followed by five words centred on
 * the match.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Page;
import com.ibm.jvm.ras.util.IntegerMap;

import java.util.Enumeration;

public class Grep {
    public static void main(String[] args) {
	new IntegerMap();

	try {
	    Dump dump = new Dump(args[1]);
	    int val = Integer.parseInt(args[0], 16);
	    int target_asid = 0;
	    if (args.length == 3) {
		target_asid = Integer.parseInt(args[2], 16);
	    }
	    AddressSpace[] asids = dump.getSpaces();
	    for (int i=0; i<asids.length; i++) {
		AddressSpace as = asids[i];
		if (target_asid != 0) {
		    if (as.getId() != target_asid) continue;
		}
		System.out.println("searching asid " + as);
		for (Enumeration e = as.getPages(); e.hasMoreElements(); ) {
		    Page page = (Page )e.nextElement();
		    int[] ip = page.getIntArray();
		    for (int j=0; j<ip.length; j++) {
			if (ip[j] == val) {
			    // The window stays inside the page's int array; positions before its start or past
			    // its end print as dots, e.g. a match at j=0 shows two dot groups first.
			    System.out.print(hex(page.getAddress() + (j*4) - 8) + ": ");
			    // print the two words before and after the match to show what is around it
			    for (int k=j-2; k<j+3; k++) {
				if (k < 0 || k >= ip.length) {
				    System.out.print("........ ");
				} else {
				    System.out.print(hex(ip[k]) + " ");
				}
			    }
			    System.out.println("");
			}
		    }
		}
	    }
	} catch (Exception ex) {
	    System.out.println("Oops: " + ex);
	}
    }

    static String hex(int address) { return Integer.toHexString(address); }

}
