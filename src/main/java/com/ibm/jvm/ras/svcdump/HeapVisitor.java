/*
 * Callbacks for a depth-first heap walk; each default does nothing, continues, or returns null.
 */
package com.ibm.jvm.ras.svcdump;

public abstract class HeapVisitor {
    public void init() {}
    public void enterNode(HeapObject heapObject, int depth) {}
    public boolean continueSearch(int depth) {return true;}
    public Object result() {return null;}
}
