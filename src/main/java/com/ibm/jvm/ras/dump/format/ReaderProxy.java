/*
 * Serves small reads of a DvAddressSpace from a cached window of up to 2048 bytes, and sends a
 * read to the space itself when it does not lie wholly inside that window. getProxy keeps the old
 * proxy when the address plus a margin fits the window; otherwise it builds a new proxy whose
 * window starts at that address. A proxy built by the public constructor has a bufferLength of
 * zero, so its reads go to the space until getProxy replaces it.
 */
package com.ibm.jvm.ras.dump.format;

import java.io.RandomAccessFile;

/**
 * Caches a block of an address space so that small reads near
 * each other can be served without going back to the space.
 */
public class ReaderProxy {

DvAddressSpace space;
RandomAccessFile memory;
byte[] buffer = new byte[1];
int bufferPos;
long memoryLocation; //beginning of buffer in address space buffer[0] = space[memoryLocation]
int bufferLength;
/**
 * A proxy kept by getProxy can serve, from its buffer, any read of up to 96 bytes at the requested
 * address.
 */
static int margin = 96;
static int ListSize = 4;

public ReaderProxy(DvAddressSpace space) {
	this.space =space;
}

private ReaderProxy(DvAddressSpace space, DvAddress address) 
	throws DvAddressException {
	this.space = space;
	buffer = space.readBytes(address, 2048L);
	memoryLocation = address.getAddressAsLong();
	// The window size comes from the array returned, so inRange checks the bytes actually read.
	bufferLength = buffer.length;
}
public static ReaderProxy getProxy(ReaderProxy old, DvAddress address)
	throws DvAddressException {
	if (old.inRange(address, margin))
		return old;
	else
		return new ReaderProxy(old.space, address);
}
private boolean inRange(DvAddress address, int length) {
	long beginning = address.getAddressAsLong();
	if (beginning < memoryLocation)  //requesting memory below buffer
		return false;
	// The read must end before the buffer's end. With memoryLocation 0x1000, 2048 bytes, an
	// address of 0x1790 and length 96: 1936 + 96 = 2032 < 2048, so it is in range. At offset 2040
	// with length 8 the sum is 2048, so the read goes to the space.
	if (beginning + length - memoryLocation < bufferLength)
		return true;
	else
		return false;
}

public byte readByte(DvAddress address)
	throws DvAddressException {
	// The mask keeps only the low byte of the long result before the cast.
	return (byte) (0xffL & readNumeric(address, 1));
}
public short readShort(DvAddress address)
	throws DvAddressException {
	return (short) (0xffffL & readNumeric(address, 2));
}
public int readInt(DvAddress address)
	throws DvAddressException {
	return (int) (0xffffffffL & readNumeric(address, 4));
}
public long readLong(DvAddress address)
	throws DvAddressException {
	return readNumeric(address, 8);
}
public long readPointer(DvAddress address)
	throws DvAddressException {
	return readNumeric(address, space.pointerSize());
}
	
public long readNumeric(DvAddress address, int length) throws DvAddressException {
	long answer;
	if (inRange(address, length)) {
		byte[] buff = new byte[length];
		int offset = (int) (address.getAddressAsLong() - memoryLocation);
		System.arraycopy(buffer, offset, buff, 0, length);
		try {
			// Converts the copied bytes with the space's word type; if that throws
			// NullPointerException, the value is read from the space instead.
			answer = space.wordType().toLong(buff);
		} catch (NullPointerException npe) {
			answer = space.readNumeric(address, length);
		}
	} else
		answer = space.readNumeric(address, length);
	return answer;
}
public byte[] readBytes(DvAddress address, int length) throws DvAddressException {
	byte[] answer = new byte[length];
	if (inRange(address, length)) {
		int offset = (int) (address.getAddressAsLong() - memoryLocation);
        System.arraycopy(buffer, offset, answer, 0, length);
	} else
		answer = space.readBytes(address, length);
	return answer;
}

public DvAddressSpace getSpace() {
	return space;
}
}
