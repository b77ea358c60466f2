/*
 * Base class for walking heap objects and arrays. Each visit method optionally prints the visited
 * address, then hands off to the abstract process method that a subclass implements.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvUtils;

public abstract class HeapVisitor {
    protected boolean verbose = false;
    OutputStrategy outputStrategy = null;

    HeapVisitor(boolean verbose, OutputStrategy output) {
        this.verbose = verbose;
        this.outputStrategy = output;
    }

    HeapVisitor(OutputStrategy output) {
        this(false, output);
    }

    protected void reportVisit(String type, long addr) {
        // The printed address is the given address plus one pointer size, so 0x1000 with 4-byte
        // pointers prints as 0x1004.
        outputStrategy.output("Visiting " + type + " at 0x"
                + DvUtils.rJustifyZ(Long.toHexString(addr + STGlobalData.getSTGlobalData().getPtrSize()), 0));
    }

    public void visitObject(String type, long addr, int shape[]) {
        if (verbose) {
            reportVisit(type, addr);
        }
        processObject(type, addr, shape);
    }

    abstract void processObject(String type, long addr, int[] shape);

    public void visitArray(String type, long addr) {
        if (verbose) {
            reportVisit(type, addr);
        }
        processArray(type, addr);
    }

    abstract void processArray(String type, long addr);
}
