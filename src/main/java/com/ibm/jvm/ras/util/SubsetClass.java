/*
 * Describes one level in a chain of bit-addressed levels: the constructor derives size, subset
 * count and shift from the next level, and the helpers split an index into a subset number and its
 * low bits.
 */
package com.ibm.jvm.ras.util;

class SubsetClass {
	SubsetClass next, prev;
	int subsets,
		size,
		shift,
		mask,
		bits;

    SubsetClass(SubsetClass next, int bits) {
        this.next = next;
        if(next != null) next.prev = this;
        this.bits = bits;
        if(next == null){
            // Last level: for example bits 10 gives size 1024 and 32 subsets.
            size = 1<<bits;
            subsets = size / 32;
        }
        else if(next.next == null) {
            size = next.size;
            subsets = 1<< bits;
            shift = next.bits;
        }
        else {
            subsets = 1<< bits;
            // Shifts past every level below; next.shift 10 and next.bits 5 give shift 15, size
            // 32768.
            shift = next.shift + next.bits;
            size = 1 << shift;
        }
        mask = size - 1;
    }

    int subsetIndex(int index){
        return index >>> shift;
    }
    int subsetBits(int index){
        return index & mask;
    }
    int subsetOffset(int index){
        return index << shift;
    }
}
