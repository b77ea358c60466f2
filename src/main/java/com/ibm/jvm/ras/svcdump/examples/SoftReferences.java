/*
 * Opens the dump named by the first argument, picks the instance of one cache class that reaches
 * the most heap objects, and walks it depth first, collecting each distinct chain of classes that
 * leads to a SoftReference. The static cl first holds the cache class and is switched to the
 * SoftReference class before the search, which compares each node's class against it. The distinct
 * paths are printed last, and any exception ends in a single Oops line.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Heap;
import com.ibm.jvm.ras.svcdump.HeapClass;
import com.ibm.jvm.ras.svcdump.HeapField;
import com.ibm.jvm.ras.svcdump.HeapObject;
import com.ibm.jvm.ras.svcdump.HeapVisitor;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

public class SoftReferences {

	static HeapClass cl;
	static Vector paths = new Vector();

	/**
	 * Stores path only if no equal one is already held; Vector.equals matches element by element,
	 * so the same classes in the same order count as a duplicate.
	 */
	static void checkPath(Vector path) {
		// see if we've seen this path before
		for (int i= 0; i < paths.size(); i++) {
			Vector v = (Vector) paths.elementAt(i);
			if (v.equals(path)) {
				return;
			}
		}
		paths.add(path);
	}

	public static void main(String[] argv) {
		try {
			Dump d = new Dump(argv[0]);

			Heap h = d.getDefaultJvm().getHeap();
			final BitSet softRefTimestamps = new BitSet();
			int biggest = 0;
			HeapObject lcWin = null;

			cl = h.getClass("com/farmers/eagent/frameworks/cachemgmt/LocalCache");

			for (Enumeration e = h.getObjects(); e.hasMoreElements();) {
				final HeapObject o = (HeapObject) e.nextElement();
				if (o.getHeapClass().equals(cl)) {
					System.out.println("found LocalCache at " + hex(o.getAddress()));
					int reach = o.numberOfReachableObjects();
					System.out.println("reachability = " + reach);
					if (reach > biggest) {
						biggest = reach;
						lcWin = o;
					}
				}
			}

			cl = h.getClass("java/lang/ref/SoftReference");
			final HeapField timestamp = cl.getField("timestamp");

			final Vector path = new Vector();

			lcWin.depthFirstSearch(
				new HeapVisitor() {
					public void enterNode(HeapObject node, int depth) {
						HeapClass cl = node.getHeapClass();
						// Resizing to depth+1 drops classes left over from branches already
						// finished, so path runs exactly from the root to this node.
						path.setSize(depth+1);
						path.setElementAt(cl, depth);		
						if (node.getHeapClass().equals(SoftReferences.cl)) {
							System.out.println("found soft ref, timestamp = " + node.getLongField(timestamp));
							// A copy is stored because path keeps changing as the search goes on.
							checkPath((Vector)path.clone());
						}
					}
				}
			);
		
			for (int i = 0; i < paths.size(); i++) {
				Vector v = (Vector) paths.elementAt(i);
				System.out.println("unique path " + i + ":");
				for (int j = 0; j < v.size(); j++) {
					HeapClass hc = (HeapClass) v.elementAt(j);
					System.out.println("    " + hc);
				}
			}
		} catch (Exception e) {
			System.out.println("Oops: " + e);
		}
	}

	static String hex(int i) {
		return Integer.toHexString(i);
	}
}
