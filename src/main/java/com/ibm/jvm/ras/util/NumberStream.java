package com.ibm.jvm.ras.util;

/**
 * A stream of longs coded into a BitStream. Each value is a 2-bit width tag (0: 8 bits, 1: 16,
 * 2: 32, 3: 64) followed by the value in that many bits, so values can sit between other data on
 * a shared BitStream.
 */
public class NumberStream {

	static final int[] widths = {8, 16, 32, 64};

	BitStream own = new BitStream();
	BitStream bits = own;
	/** Where the values start, in bits. */
	long start;
	int count;
	int read;

	/**
	 * The flag is accepted for the callers' sake; it changes nothing.
	 */
	public NumberStream(boolean flag) {
	}

	/**
	 * Empties the stream's own storage and goes back to it.
	 */
	public void clear() {
		own = new BitStream();
		bits = own;
		start = 0;
		count = 0;
		read = 0;
	}

	/**
	 * Writes and reads from now on go to bs, starting at its cursor.
	 */
	public void setBitStream(BitStream bs) {
		bits = bs;
		start = bs.position;
		count = 0;
		read = 0;
	}

	public void writeLong(long value) {
		int tag = 0;
		while (tag < 3 && (value >>> widths[tag]) != 0) tag++;
		bits.writeIntBits(tag, 2);
		bits.writeLongBits(value, widths[tag]);
		count++;
	}

	public long readLong() {
		read++;
		return bits.readLongBits(widths[bits.readIntBits(2)]);
	}

	public boolean hasMore() {
		return read < count;
	}

	public void rewind() {
		bits.position = start;
		read = 0;
	}

	/**
	 * The number of values written since the stream was cleared or attached.
	 */
	public int elementCount() {
		return count;
	}

	/**
	 * Values are written straight through, so nothing is pending.
	 */
	public void flush() {
	}

	/**
	 * All values from the start, low 32 bits each.
	 */
	public int[] toIntArray() {
		rewind();
		int[] a = new int[count];
		for (int i = 0; i < count; i++) a[i] = (int)readLong();
		return a;
	}
}
