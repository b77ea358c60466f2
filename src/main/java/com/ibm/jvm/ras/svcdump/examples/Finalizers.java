/*
 * Walks every heap object of the dump named by args[0] and, for each java/lang/ref/Finalizer,
 * tallies its referent's class in stats. If the queue field's string form contains "Null", the
 * class is also tallied in queuestats. It then prints one line per referent class with both
 * counts.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Heap;
import com.ibm.jvm.ras.svcdump.HeapClass;
import com.ibm.jvm.ras.svcdump.HeapField;
import com.ibm.jvm.ras.svcdump.HeapObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * produce stats on finalizable objects floating in the jvm
 */
public class Finalizers {
    public static void main(String[] args) {
	try {
	    Dump dump = new Dump(args[0]);
	    Heap heap = dump.getDefaultJvm().getHeap();
	    HeapClass hc = heap.getClass("java/lang/ref/Finalizer");
	    HeapField referentField = hc.getField("referent");
	    HeapField queueField = hc.getField("queue");
	    Hashtable stats = new Hashtable();
	    Hashtable queuestats = new Hashtable();
	    Enumeration objs = heap.getObjects();
	    while (objs.hasMoreElements()) {
		HeapObject fob = (HeapObject)objs.nextElement();   // finalizer obj
		if (fob.getHeapClass().equals(hc)) {               // if finalizer
		    HeapObject referent = (HeapObject)fob.getField(referentField);
		    HeapObject queue = (HeapObject)fob.getField(queueField);
		    // Any failure for one finalizer, such as a null referent, drops that finalizer's
		    // remaining tallies and moves on to the next object.
		    try {
			HeapClass fc = referent.getHeapClass(); // who they finalize
			Integer lastcount = (Integer)stats.get(fc);
			if (lastcount == null) {
			    lastcount = new Integer(1);
			} else {
			    lastcount = new Integer(lastcount.intValue() + 1);
			}
			stats.put(fc, lastcount);
			if (fob.getField(queueField).toString().indexOf("Null") != -1) {
			    lastcount = (Integer)queuestats.get(fc);
			    if (lastcount == null) {
				lastcount = new Integer(1);
			    } else {
				lastcount = new Integer(lastcount.intValue() + 1);
			    }
			    queuestats.put(fc, lastcount);
			}
		    } catch (Throwable t) {
			// ignore
		    }
		}
	    }
	    System.out.println("Finalizer stats");
	    System.out.println("Number of finalizers, Number on finalizer Q, class");
	    for (Enumeration e = stats.keys(); e.hasMoreElements(); ) {
		HeapClass fc = (HeapClass)e.nextElement();
		Integer count = (Integer)stats.get(fc);
		// qcount is null, printed as "null", for classes with no finalizer matching the queue
		// test.
		Integer qcount = (Integer)queuestats.get(fc);
		System.out.println(" " + count + "    " + qcount + "   " + fc);
	    }
	} catch (Exception ex) {
	    System.out.println("Oops: " + ex);
	}
    }

    static String hex(int address) { return Integer.toHexString(address); }
}
