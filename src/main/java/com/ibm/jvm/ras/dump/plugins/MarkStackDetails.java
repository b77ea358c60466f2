/*
 * Works out where each GC helper's mark stack sits in the dump. The block size comes from the
 * MarkStack type, then _MarkStack, and is 16K when neither gives a non-zero size. Helper i's stack
 * is taken to start i plus one blocks past the address in mstackp. report prints the first address
 * and one line per helper up to the ceiling from GcHelperDetails, so that object must be available
 * by then.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvUtils;

class MarkStackDetails {
    private final STGlobalData sTGlobalData;
    private DvAddress firstMarkStack = null;
    private int markStackSize;

    MarkStackDetails(STGlobalData sTGlobalData)
    {
        this.sTGlobalData = sTGlobalData;
        firstMarkStack = this.sTGlobalData.getAddressItem("mstackp");

        CType ct = CType.find("MarkStack");
        if (ct != null) {
            markStackSize = ct.getSize();
        } else {
            markStackSize = 0;
        }

        if (markStackSize == 0) {
            ct = CType.find("_MarkStack");
            if (ct != null) {
                markStackSize = ct.getSize();
            } else {
                markStackSize = 0;
            }
        }

        if (markStackSize == 0) {
            markStackSize = 16 * 1024;
        }
    }

    DvAddress markStackForHelper(int i)
    {
        // Example: with a block size of 0x4000, helper 1 is at mstackp plus 0x8000, and helper 0
        // is one block past mstackp.
        long offset = markStackSize * (i + 1);
        if (firstMarkStack == null) {
            // Null when mstackp was not available at construction; the caller prints "not
            // available".
            return null;
        }
        DvAddress markStack = new DvAddress(this.sTGlobalData.getAddressItem("mstackp"));
        try {
            // offsetBy moves the address object it is called on, so it works on a copy of the cached mstackp.
            markStack.offsetBy(offset);
        } catch (DvAddressException e) {

            // An offset the address cannot take gives null rather than an exception.
            markStack = null;
        }
        return markStack;
    }

    void report(OutputStrategy outputStrategy)
    {
        outputStrategy.output("Mark Stack Size is " + markStackSize);
        if (firstMarkStack == null) {
            outputStrategy.output("First Mark Stack is not available");
            return;
        }
        outputStrategy.output("First Mark Stack is at 0x" + DvUtils.rJustifyZ(Long.toHexString(firstMarkStack.getAddressAsLong()), 0));

        DvAddress nextMarkStack = firstMarkStack;
        for (int i = 0; i < sTGlobalData.getGcHelperDetails().getGcHelpersCeiling(); i++) {
            DvAddress helperMarkStack = markStackForHelper(i);
            if (helperMarkStack == null) {
                outputStrategy.output("Next  Mark Stack is not available");
                continue;
            }
            outputStrategy.output("Next  Mark Stack is at 0x" + DvUtils.rJustifyZ(Long.toHexString(helperMarkStack.getAddressAsLong()), 0));
        }
    }
}
