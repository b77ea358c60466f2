package com.ibm.jvm.ras.io;

/**
 * Memory that can be read a word at a time at any address, such as an address space of a dump.
 */
public interface RandomAccessStream {
    /**
     * Returns the big-endian word at address, which need not be aligned.
     */
    int readInt(int address) throws Exception;
}
