package com.ibm.jvm.ras.util;

import java.util.BitSet;

/**
 * An array of bit sets, one row per element. Rows are made on first use, so an untouched row
 * costs one reference.
 */
public class BitSetArray {

	BitSet[] rows;

	/**
	 * name, flag and maxmedium are accepted for the callers' sake; every row is a plain BitSet.
	 */
	public BitSetArray(int rows, String name, boolean flag, int maxmedium) {
		this.rows = new BitSet[rows];
	}

	BitSet row(int row) {
		if (rows[row] == null) rows[row] = new BitSet();
		return rows[row];
	}

	public void set(int row, int bit) {
		row(row).set(bit);
	}

	/**
	 * Sets the bits from to to, both included.
	 */
	public void set(int row, int from, int to) {
		row(row).set(from, to + 1);
	}

	public void or(int dstRow, int srcRow) {
		if (rows[srcRow] != null) row(dstRow).or(rows[srcRow]);
	}

	public void clearAll(int row) {
		rows[row] = null;
	}

	/**
	 * Hook for compacting a finished row; plain BitSet rows need nothing.
	 */
	public void closeSmall(int row) {
	}

	public boolean isEmpty(int row) {
		return rows[row] == null || rows[row].isEmpty();
	}

	public int numberOfElements(int row) {
		return rows[row] == null ? 0 : rows[row].cardinality();
	}

	/**
	 * The maximal runs of set bits in ascending order, each as (lower << 32) | upper, inclusive.
	 */
	public IntPairEnumeration intPairs(int row) {
		final BitSet bits = rows[row] == null ? new BitSet() : rows[row];
		return new IntPairEnumeration() {
			int next = bits.nextSetBit(0);

			public boolean hasMoreElements() {
				return next >= 0;
			}

			public Object nextElement() {
				return new Long(nextIntPair());
			}

			public long nextIntPair() {
				int lower = next;
				int upper = bits.nextClearBit(lower) - 1;
				next = bits.nextSetBit(upper + 1);
				return ((long)lower << 32) | upper;
			}

			public void reset() {
				next = bits.nextSetBit(0);
			}
		};
	}

	/**
	 * Bytes used by the row table and the rows' words.
	 */
	public int totalMemory() {
		int total = rows.length * 4;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) total += rows[i].size() / 8;
		}
		return total;
	}

	boolean equals(int rowA, int rowB) {
		return isEmpty(rowA) ? isEmpty(rowB) : rows[rowA].equals(rows[rowB]);
	}

	int hashCode(int row) {
		return isEmpty(row) ? 0 : rows[row].hashCode();
	}
}
