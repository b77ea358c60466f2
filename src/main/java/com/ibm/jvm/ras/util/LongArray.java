/*
 * Holds longs in chunks of 4096, so growth appends one chunk rather than copying every element.
 * chunkOffset and size come from PrimitiveArray, whose sort and search reach the elements through
 * lget and lput.
 */
package com.ibm.jvm.ras.util;

/**
 * Growable long array kept in fixed chunks of 4096 longs, the long twin of IntegerArray.
 */
public final class LongArray extends PrimitiveArray {

	long [][]chunks = new long[1][4096];

	public void add(long element) {
		// Only the array of chunk references is copied, one slot longer; the new chunk fills from
		// slot 0.
		if (chunkOffset >= 4096) {
			long[][] newArray = new long[chunks.length+1][];
			System.arraycopy(chunks, 0, newArray, 0, chunks.length);
			newArray[chunks.length] = new long[4096];
			chunks = newArray;
			chunkOffset = 0;
		}
		chunks[chunks.length-1][chunkOffset++] = element;
		size++;
	}

	public int size() {
		return size;
	}

	public long get(int offset) {
		if (offset >= size) {
			throw new Error("Attempt to get " + offset + " greater than size " + size);
		}
		// The shift picks the chunk and the mask picks the slot: offset 5000 goes to chunk 1, slot
		// 904.
		return chunks[offset >> 12][offset & 0xfff];
	}

	long lget(int offset) {
		return get(offset);
	}

	public void put(int offset, long value) {
		if (offset >= size) {
			throw new Error("Attempt to put " + offset + " greater than size " + size);
		}
		chunks[offset >> 12][offset & 0xfff] = value;
	}

	void lput(int offset, long value) {
		put(offset, value);
	}

	public int memoryUsage() {
		// Counts every chunk as full at 8 bytes a slot: 4097 elements take 2 chunks, giving 65536.
		return chunks.length*4096*8;
	}
}
