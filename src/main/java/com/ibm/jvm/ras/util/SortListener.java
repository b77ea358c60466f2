package com.ibm.jvm.ras.util;

/**
 * Receives each pair of positions a sort exchanges, by index.
 */
public interface SortListener {
	/**
	 * @param i Index of the first item to swap
	 * @param j Index of the second item to swap
	 */
	public void swap(int i, int j);
}
