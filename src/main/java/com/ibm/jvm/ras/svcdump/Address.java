package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.DvAddress;

/**
 * An address of a 31-bit address space; the int is taken unsigned.
 */
public class Address extends DvAddress {
    public Address(int address) {
        super(address & 0xffffffffL);
    }
}
