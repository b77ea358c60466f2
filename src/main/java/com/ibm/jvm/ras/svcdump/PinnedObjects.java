package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.util.IntegerArray;

/**
 * Collects pinned object addresses with their reason codes in two integer lists, each add
 * appending one value to each list.
 */
class PinnedObjects {
    IntegerArray objects = new IntegerArray(), reasons = new IntegerArray();
    void add(int xv_pinned, int xv_pinned_type) {
        objects.add(xv_pinned);
        reasons.add(xv_pinned_type);
    }
    void sort() {
        objects.sort(reasons);
    }
}
