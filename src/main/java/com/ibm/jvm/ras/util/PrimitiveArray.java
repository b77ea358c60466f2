package com.ibm.jvm.ras.util;

import java.io.Serializable;

import javax.swing.ProgressMonitor;

/**
 * Base of the chunked primitive arrays. Sorting, swapping and binary search work on every element
 * type through lget and lput.
 */
public abstract class PrimitiveArray implements Serializable {

	/** Slots used in the last chunk. */
	int chunkOffset;
	/** Number of elements. */
	int size;

	abstract long lget(int offset);

	abstract void lput(int offset, long value);

	public abstract int size();

	public abstract int memoryUsage();

	public void swap(int i, int j) {
		long t = lget(i);
		lput(i, lget(j));
		lput(j, t);
	}

	public void sort() {
		sort(null, null, null, false);
	}

	public void sort(ProgressMonitor monitor) {
		sort(null, null, monitor, false);
	}

	public void sort(SortListener listener) {
		sort(listener, null, null, false);
	}

	public void sort(SortListener listener, ProgressMonitor monitor) {
		sort(listener, null, monitor, false);
	}

	/**
	 * Ascending by this array, ties ascending by other; other is permuted in step.
	 */
	public void sort(PrimitiveArray other) {
		sort(null, other, null, false);
	}

	/**
	 * Descending by this array, ties ascending by other; other is permuted in step.
	 */
	public void reverseSort(PrimitiveArray other) {
		sort(null, other, null, true);
	}

	/**
	 * Heap sort, in place and without recursion. Every exchange goes to other and to the listener,
	 * so parallel arrays follow. The monitor, if any, is given the percentage done.
	 */
	void sort(SortListener listener, PrimitiveArray other, ProgressMonitor monitor, boolean descending) {
		int n = size();
		for (int i = n / 2 - 1; i >= 0; i--) {
			siftDown(i, n, listener, other, descending);
		}
		for (int end = n - 1; end > 0; end--) {
			exchange(0, end, listener, other);
			siftDown(0, end, listener, other, descending);
			if (monitor != null && (end & 0xffff) == 0) {
				monitor.setProgress((int)(100L * (n - end) / n));
			}
		}
	}

	void siftDown(int root, int n, SortListener listener, PrimitiveArray other, boolean descending) {
		for (int child = 2 * root + 1; child < n; child = 2 * root + 1) {
			if (child + 1 < n && compare(child, child + 1, other, descending) < 0) {
				child++;
			}
			if (compare(root, child, other, descending) >= 0) {
				return;
			}
			exchange(root, child, listener, other);
			root = child;
		}
	}

	int compare(int i, int j, PrimitiveArray other, boolean descending) {
		int c = Long.compare(lget(i), lget(j));
		if (descending) c = -c;
		if (c == 0 && other != null) c = Long.compare(other.lget(i), other.lget(j));
		return c;
	}

	void exchange(int i, int j, SortListener listener, PrimitiveArray other) {
		swap(i, j);
		if (other != null) other.swap(i, j);
		if (listener != null) listener.swap(i, j);
	}

	/**
	 * Binary search of an ascending array: the index of some element equal to value, or -1.
	 */
	public int indexOf(long value) {
		int k = nearestIndexOf(value);
		return (k != -1 && lget(k) == value) ? k : -1;
	}

	/**
	 * Binary search of an ascending array: the last index whose element is at most value, or -1.
	 */
	public int nearestIndexOf(long value) {
		int lo = 0;
		int hi = size() - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (lget(mid) <= value) {
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return hi;
	}
}
