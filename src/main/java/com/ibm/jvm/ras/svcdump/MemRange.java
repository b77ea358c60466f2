/*
 * Pairs a start address with a length as a dump-format memory range, wrapping the int start in an
 * Address and returning the length widened to long.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvMemRanges;

public class MemRange extends DvMemRanges {
    DvAddress addressStart;
    int length;

    public DvAddress addressStart() {return addressStart;}
    public long length() {return length;}

    MemRange(int addressStart, int length) {
        this.addressStart = new Address(addressStart);
        this.length = length;
    }
}
