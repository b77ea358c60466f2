/*
 * Handle for one element of a BitSetArray, forwarding clearAll and set to that array with this
 * element's index.
 */
package com.ibm.jvm.ras.util;

public final class BitSetArrayElement {

	BitSetArray bitset;
	int element;

	BitSetArrayElement(BitSetArray bitset, int element) {
		this.bitset = bitset;
		this.element = element;
	}

	public void clearAll() {
		bitset.clearAll(element);
	}

	public void set(int b) {
		bitset.set(element, b);
	}

	public boolean equals(Object o) {
		if (o instanceof BitSetArrayElement) {
			BitSetArrayElement e = (BitSetArrayElement) o;
			// Equal only when both handles point at the same BitSetArray instance and their two
			// elements compare equal there.
			return bitset == e.bitset && bitset.equals(element, e.element);
		}
		return false;
	}

	public int hashCode() {
		return bitset.hashCode(element);
	}
}
