/*
 * Refers to one page of an address space by its address; getIntArray fetches its block as ints,
 * printing any read failure and rethrowing it as Error.
 */
package com.ibm.jvm.ras.svcdump;

public class Page extends Base {
    AddressSpace space;
    int address;

    Page(AddressSpace space, int address) {
        this.space = space;
        this.address = address;
    }

    public int[] getIntArray() {
        try {
            return space.getBlock(address);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("should never happen: " + e + ": " + hex(address));
        }
    }
    
    public int getAddress() {
	return address;
    }
}
