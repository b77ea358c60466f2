/*
 * Append-only int store in chunks of 2^19 ints, so offset 600000 maps to chunk 1, slot 75712. get
 * and put index directly, bounded only by the allocated chunks.
 */
package com.ibm.jvm.ras.util;

final class Memory {

	final static int shift= 19;
	final static int CHUNK_SIZE  = 1 << shift;
	final static int mask = CHUNK_SIZE - 1;

	int chunks[][];
	int chunkOffset;
	int size;
	
	Memory() {
		chunks = new int[1][CHUNK_SIZE];
	}

	void add(int element) {
		if (chunkOffset >= CHUNK_SIZE) {
			int[][]newArray = new int[chunks.length+1][];
			for (int i = 0; i < chunks.length; i++) {
				newArray[i] = chunks[i];
			}
			newArray[chunks.length] = new int[CHUNK_SIZE];
			chunks = newArray;
			chunkOffset = 0;
		}
		chunks[chunks.length-1][chunkOffset++] = element;
		size++;
	}

	int size() {
		return size;
	}

	final int get(int offset) {
		return chunks[offset >> shift][offset & mask];
	}


	void put(int offset, int value) {
		chunks[offset >> shift][offset & mask] = value;
	}
	
	protected Object clone() {
		Memory clone = new Memory();
		// Only the outer array is copied, so the clone shares its chunk arrays with this Memory
		// and writes to existing chunks show in both.
		clone.chunks = (int[][])this.chunks.clone();
		clone.chunkOffset = this.chunkOffset;
		clone.size = this.size;
		return clone;
	}

}
