/*
 * Reads a JVM's Java heap as a run of chunks, each a size word followed by its object. It offers a
 * lazy enumeration of live objects and reachability walks over object children. The walks mark
 * visited objects in a BitSet indexed by each object's 8-byte slot from heapBase, and follow only
 * references that the owning Jvm accepts as valid handles. Liveness, class lookup and heap bounds
 * all come from that Jvm.
 */
package com.ibm.jvm.ras.svcdump;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * The Java heap of a Jvm: chunks from heapBase to heapLimit, each a size word followed by an
 * object.
 */
public class Heap extends Base {
    AddressSpace space;
    Jvm jvm;

    Heap(Jvm jvm) {
        this.jvm = jvm;
        this.space = jvm.space;
    }

    /**
     * The class with this slash-separated name, or null.
     */
    public HeapClass getClass(String name) {
        // A linear scan of the JVM's cached class list; a read failure ends the search with null
        // and is reported only when verbose.
        try {
            for (Enumeration e = jvm.getClasses(); e.hasMoreElements(); ) {
                HeapClass hc = (HeapClass) e.nextElement();
                if (hc.getName().equals(name)) return hc;
            }
        } catch (Exception e) {
            if (verbose()) System.out.println("problem reading classes: " + e);
        }
        return null;
    }

    /**
     * The live objects in heap order.
     */
    public Enumeration getObjects() {
        return new Enumeration() {
            // The first live chunk is found when the enumeration is created, so an empty or
            // all-dead heap reports no elements at once.
            int chunk = next(jvm.heapBase);

            int next(int c) {
                try {
                    while (c < jvm.heapLimit && !jvm.isLiveChunk(c)) c += size(c);
                } catch (Exception e) {
                    // Enumeration methods cannot throw checked exceptions, so read failures
                    // surface as Error.
                    throw new Error("Problem reading heap at " + hex(c) + ": " + e);
                }
                return c;
            }

            int size(int c) throws Exception {
                int size = space.readInt(c) & 0x3ffffff8;
                // A zero size would stall next(), so it is treated as a read failure.
                if (size == 0) throw new Exception("zero sized chunk");
                return size;
            }

            public boolean hasMoreElements() {
                return chunk < jvm.heapLimit;
            }

            public Object nextElement() {
                if (!hasMoreElements()) throw new NoSuchElementException();
                // The object starts four bytes into its chunk, after the size word.
                HeapObject o = new HeapObject(Heap.this, chunk + 4);
                try {
                    chunk = next(chunk + size(chunk));
                } catch (Exception e) {
                    throw new Error("Problem reading heap at " + hex(chunk) + ": " + e);
                }
                return o;
            }
        };
    }

    int index(int obj) {
        // Objects sit four bytes past an 8-byte-aligned chunk, so the shift maps each object to
        // its chunk's slot: heapBase+0x24 gives index 4.
        return (obj - jvm.heapBase) >>> 3;
    }

    /**
     * Null and references outside the heap are never followed.
     */
    boolean unseen(int obj, BitSet seen) {
        return obj != 0 && jvm.stIsValidHandle(obj) && !seen.get(index(obj));
    }

    public int numberOfReachableObjects(int obj) {
        return numberOfReachableObjects(obj, new BitSet());
    }

    /**
     * Objects reachable from obj, obj included, not passing through those set in omit (indexed by
     * (address - heapBase) / 8).
     */
    public int numberOfReachableObjects(int obj, BitSet omit) {
        // The clone leaves the caller's omit set unchanged; the start object is marked and counted
        // even if omit already holds it.
        BitSet seen = (BitSet) omit.clone();
        Stack todo = new Stack();
        todo.push(new HeapObject(this, obj));
        seen.set(index(obj));
        int count = 0;
        while (!todo.isEmpty()) {
            HeapObject o = (HeapObject) todo.pop();
            count++;
            HeapObject[] children = o.getChildren();
            for (int i = 0; i < children.length; i++) {
                int a = children[i].getAddress();
                // Because objects are marked when pushed, each object is pushed and counted at
                // most once.
                if (unseen(a, seen)) {
                    seen.set(index(a));
                    todo.push(children[i]);
                }
            }
        }
        return count;
    }

    public Object depthFirstSearch(int obj, HeapVisitor visitor) {
        visitor.init();
        search(new HeapObject(this, obj), 0, visitor, new BitSet());
        return visitor.result();
    }

    void search(HeapObject o, int depth, HeapVisitor visitor, BitSet seen) {
        seen.set(index(o.getAddress()));
        visitor.enterNode(o, depth);
        // The visitor is told about the node before it decides whether to go deeper, so nodes at
        // the cutoff depth are still entered.
        if (!visitor.continueSearch(depth)) return;
        HeapObject[] children = o.getChildren();
        for (int i = 0; i < children.length; i++) {
            // Recursion depth follows the longest unseen reference path rather than the object
            // count.
            if (unseen(children[i].getAddress(), seen)) search(children[i], depth + 1, visitor, seen);
        }
    }
}
