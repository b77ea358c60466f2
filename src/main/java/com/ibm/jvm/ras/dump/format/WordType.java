package com.ibm.jvm.ras.dump.format;

/**
 * Interface to convert a sequence of bytes to a long.
 * This might be either big or little endian depending on the platform.
 */
public interface WordType {

/**
 * ReaderProxy passes exactly the bytes of one value: 1, 2, 4, 8 or the pointer size.
 */
long toLong(byte[] buff);
long toLong(byte[] buff, int count);

}
