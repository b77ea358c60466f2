/*
 * Takes a dump and a hex tcb id, then tries each word of the tcb's stack segments as a candidate
 * dsa, keeping those with a plausible back-chain count that reach a known function. Each kept
 * chain is walked back until it leaves the stack, building a DsaNode tree in objectmap keyed by
 * dsa address, with the oldest reached node recorded as a root. Finally every page of the address
 * space is searched for stored dsa addresses outside the stack, and each root tree is printed with
 * those pointer locations.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dsa;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Page;
import com.ibm.jvm.ras.svcdump.StackSegment;
import com.ibm.jvm.ras.svcdump.Tcb;
import com.ibm.jvm.ras.util.ObjectMap;
import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * rebuild the dsa chains on a tcb's stack and show where they are
 * pointed to from outside the stack
 *
 */



public class FindStackRoots {
    public static void main(String[] args) {
	ObjectMap objectmap = new ObjectMap();
	Vector rootDsas = new Vector();

	if (args.length != 2) {
	    System.out.println("Usage: java com.ibm.jvm.ras.svcdump.examples.FindStackRoots <dumpname> <tcb id>");
	    return;
	}
	try {
	    int tcb_id = SvcdumpProperties.parseInt(args[1],16); 
	    Dump dump = new Dump(args[0]);
	    AddressSpace as = dump.getDefaultAddressSpace();
	    Tcb tcb = as.getTcb(tcb_id);
	    Tcb[] tcbs = as.tcbs();
	    // Reports any Java tcb whose word at its own tid address equals the target tid; the result
	    // does not affect the rest of the scan.
	    for (int i=0; i<tcbs.length; i++) {
		if (tcbs[i].isJava()) {
		    if (as.readInt(tcbs[i].tid()) == tcb.tid()) {
			System.out.println("tid is present as someones forward pointer");
		    }
		}
	    }
	    StackSegment[] ss = tcb.stackSegments();
	    System.out.println("ok so far, found " + ss.length);
	    for (int i=0; i<ss.length; i++) {
		StackSegment s = ss[i];
		System.out.println("hunt for dsa from " + hex(s.lower) + " to " + hex(s.upper));
		// Tries every 4-byte step from lower; candidates that fail are dropped by the inner catch.
		for (int ptr=s.lower; ptr<s.upper; ptr+=4) {
		    try {
			Dsa dsa = new Dsa(tcb, ptr, s.isDownStack);
			int prevoffset = dsa.prevCount();
			// Keeps only chains with a previous count from 4 to 189 and at least one frame whose
			// function name does not start with "(unknown".
			if (prevoffset > 3 && prevoffset < 190) {
			    boolean knownfunction = false;
			    Dsa d2 = dsa;
			    while (d2 != null) {
				if (!d2.function().startsWith("(unknown")) {
				    knownfunction = true;
				    break;
				}
				d2 = d2.previous();
			    }
			    if (knownfunction) {
				d2 = dsa;
				DsaNode node = null;
				// Nodes are shared through objectmap, so overlapping chains from different start
				// words merge into one tree instead of repeating.
				while (d2 != null) {
				    if (outsideStack(ss, d2.address)) break;
				    DsaNode knownnode = (DsaNode)objectmap.get(d2.address);
				    if (knownnode == null) {
					knownnode = new DsaNode(d2);
					objectmap.put(d2.address, knownnode);
				    }
				    if (node != null) {
					// The newer frame becomes a child of the older one it chains back to, so the
					// last node reached is the root.
					DsaNode.link(node, knownnode);
				    }
				    node = knownnode;
				    d2 = d2.previous();
				}
				// rootDsas holds each root once even when many start words lead to it.
				if (!rootDsas.contains(node)) {
				    rootDsas.add(node);
				}
			    }
			}
		    } catch (Exception ex) {
			// skip addresses that don't yield a valid dsa
		    }
		}
	    }
	    for (Enumeration e = as.getPages(); e.hasMoreElements();) {
		Page page = (Page)e.nextElement();
		int[] pints = page.getIntArray();
		int ptrct = 0;
		for (int i=0; i<pints.length; i++) {
		    DsaNode node = (DsaNode)objectmap.get(pints[i]);
		    if (node != null) {
			int nodeAddress = page.getAddress() + i*4;
			// Records only pointers stored outside every stack segment, so the chain's own
			// back-links inside the stack are left out.
			if (outsideStack(ss, nodeAddress)) {
			    node.addPointer(nodeAddress);
			    ptrct++;
			}
		    }
		}
	    }
	    for (int i=0; i<rootDsas.size(); i++) {
		DsaNode node = (DsaNode)rootDsas.elementAt(i);
		node.print(0);
	    }
	} catch (Exception ex) {
	    System.out.println("Oops: " + ex);
	}
    }

    static boolean outsideStack(StackSegment[] ss, int addr) {
	for (int i=0; i<ss.length; i++) {
	    if (ss[i].contains(addr)) return false;
	}
	return true;
    }

    static String hex(int address) { return Integer.toHexString(address); }

    static class DsaNode {
	Dsa dsa;
	DsaNode parent;
	Vector children = new Vector();
	int[] pointers;
	DsaNode(Dsa dsa) {
	    this.dsa = dsa;
	}
	/**
	 * Sets the child's parent and adds the child to the parent's list at most once.
	 */
	static void link(DsaNode child, DsaNode parent) {
	    child.parent = parent;
	    // record all the children of a node
	    if (!parent.children.contains(child)) {
		parent.children.add(child);
	    }
	}
	/**
	 * Grows the array by one slot per call, keeping addresses in the order found.
	 */
	void addPointer(int addr) {
	    if (pointers == null) {
		pointers = new int[1];
		pointers[0] = addr;
	    } else {
		int[] newarray = new int[pointers.length + 1];
		System.arraycopy(pointers, 0, newarray, 0, pointers.length);
		newarray[pointers.length] = addr;
		pointers = newarray;
	    }
	}
	void print(String msg, int indent) {
	    for (int i=0; i<indent; i++) {
		System.out.print("    ");
	    }
	    System.out.println(msg);
	}
	/**
	 * Prints this frame's address, function and pointer locations, then its children recursively,
	 * each level indented four more spaces.
	 */
	void print(int indent) {
	    String msg = hex(dsa.address) + " " + dsa.function();
	    if (pointers != null) {
		msg += " (pointed to by ";
		for (int i=0; i<pointers.length; i++) {
		    if (i != 0) msg += ", ";
		    msg += hex(pointers[i]);
		}
		msg += ")";
	    }
	    print(msg, indent);
	    for (int i=0; i < children.size(); i++) {
		DsaNode child = (DsaNode)children.elementAt(i);
		child.print(indent + 1);
	    }
	}
    }
}
