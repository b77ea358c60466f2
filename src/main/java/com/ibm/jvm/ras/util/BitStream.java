package com.ibm.jvm.ras.util;

/**
 * A growable stream of bits in 32-bit words with one cursor for reading and writing. Values are
 * stored most significant bit first, and each word fills from its top bit down.
 */
public class BitStream {

	int[] words = new int[16];
	/** The cursor, in bits from the start. */
	long position;

	void putBit(long at, int bit) {
		int w = (int)(at >>> 5);
		if (w >= words.length) {
			int[] n = new int[Math.max(w + 1, words.length * 2)];
			System.arraycopy(words, 0, n, 0, words.length);
			words = n;
		}
		int mask = 1 << (31 - (int)(at & 31));
		if (bit != 0) words[w] |= mask; else words[w] &= ~mask;
	}

	int getBit(long at) {
		int w = (int)(at >>> 5);
		return w >= words.length ? 0 : (words[w] >>> (31 - (int)(at & 31))) & 1;
	}

	public void writeLongBits(long value, int nbits) {
		for (int i = nbits - 1; i >= 0; i--) {
			putBit(position++, (int)(value >>> i) & 1);
		}
	}

	public void writeIntBits(int value, int nbits) {
		writeLongBits(value, nbits);
	}

	/**
	 * Overwrites nbits at the given word and bit offset; the cursor does not move.
	 */
	public void writeIntBits(int value, int nbits, int wordOffset, int bitOffset) {
		long saved = position;
		position = ((long)wordOffset << 5) + bitOffset;
		writeLongBits(value, nbits);
		position = saved;
	}

	/**
	 * Reads nbits zero-extended.
	 */
	public long readLongBits(int nbits) {
		long value = 0;
		for (int i = 0; i < nbits; i++) {
			value = (value << 1) | getBit(position++);
		}
		return value;
	}

	public int readIntBits(int nbits) {
		return (int)readLongBits(nbits);
	}

	/**
	 * Reads nbits at the given word and bit offset; the cursor does not move.
	 */
	public int readIntBits(int nbits, int wordOffset, int bitOffset) {
		long saved = position;
		position = ((long)wordOffset << 5) + bitOffset;
		int value = readIntBits(nbits);
		position = saved;
		return value;
	}

	/**
	 * Moves the cursor up to the next word boundary unless it is on one.
	 */
	public void nextWord(boolean pad) {
		position = (position + 31) & ~31L;
	}

	/**
	 * The cursor as a word index.
	 */
	public int getOffset() {
		return (int)(position >>> 5);
	}

	public void setOffset(int wordIndex) {
		position = (long)wordIndex << 5;
	}

	public int memoryUsage() {
		return words.length * 4;
	}

	/**
	 * Trims the storage to the words written so far.
	 */
	public void compact() {
		int[] n = new int[(int)((position + 31) >>> 5)];
		System.arraycopy(words, 0, n, 0, Math.min(n.length, words.length));
		words = n;
	}
}
