/*
 * Growable int array kept in chunks of 4096, so growth adds a chunk instead of copying elements;
 * chunkOffset and size come from PrimitiveArray. An index splits into chunk offset>>12 and slot
 * offset&0xfff, so index 5000 is chunk 1, slot 904.
 */
package com.ibm.jvm.ras.util;

public final class IntegerArray extends PrimitiveArray {

	int [][]chunks = new int[1][4096];

	public IntegerArray() {
	}

	public IntegerArray(int size, int value) {
		for (int i = 0; i < size; i++) {
			add(value);
		}
	}

	public Object clone() {
		IntegerArray clone = new IntegerArray();
		// Every chunk is copied, so the clone shares no storage with this array.
		clone.chunks = new int[this.chunks.length][4096];
		for (int i = 0; i < this.chunks.length; i++) {
			System.arraycopy(this.chunks[i], 0, clone.chunks[i], 0, 4096);
		}
		clone.chunkOffset = this.chunkOffset;
		clone.size = this.size;
		return clone;
	}

	public int[] toArray() {
		int[] res = new int[this.size()];
		for (int i = 0; i < this.chunks.length; i++) {
			// Full chunks are copied whole and the last one only up to chunkOffset.
			System.arraycopy(this.chunks[i], 0, res, i << 12, i == this.chunks.length-1 ? chunkOffset : 4096);
		}
		return res;
	}

	public void add(int element) {
		// A new chunk is opened only once the last one is full; existing chunks are kept by
		// reference.
		if (chunkOffset >= 4096) {
			int[][]newArray = new int[chunks.length+1][];
			for (int i = 0; i < chunks.length; i++) {
				newArray[i] = chunks[i];
			}
			newArray[chunks.length] = new int[4096];
			chunks = newArray;
			chunkOffset = 0;
		}
		chunks[chunks.length-1][chunkOffset++] = element;
		size++;
	}

	public int size() {
		return size;
	}

	public int get(int offset) {
		if (offset >= size) {
			throw new Error("Attempt to get " + offset + " greater than size " + size);
		}
		return chunks[offset >> 12][offset & 0xfff];
	}

	long lget(int offset) {
		return get(offset);
	}

	public void put(int offset, int value) {
		if (offset >= size) {
			throw new Error("Attempt to put " + offset + " greater than size " + size);
		}
		chunks[offset >> 12][offset & 0xfff] = value;
	}

	void lput(int offset, long value) {
		put(offset, (int) value);
	}

	/**
	 * With size 3 and offset 5 the loop adds zeros at 3, 4 and 5, then put overwrites 5; an offset
	 * already below size just puts.
	 */
	public void add(int offset, int data) {
		// pad with zeros up to and including offset
		for (int i = 0, n = offset + 1 - size; i < n; i++) {
			add(0);
		}
		put(offset, data);
	}
	
	public void putAll(int fillValue) {
		for (int i = 0; i < size; i++) {
			put(i, fillValue);
		}
	}

	public int memoryUsage() {
		// Counts allocated chunks, not elements, so even an empty array reports 16384 bytes.
		return chunks.length*4096*4;
	}
}
