package com.ibm.jvm.ras.util;

/**
 * An inclusive range of ints, usable as a hash key.
 */
public final class Interval {

	int lower;
	int upper;

	public Interval(int lower, int upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public boolean equals(Object o) {
		if (o instanceof Interval) {
			Interval i = (Interval) o;
			return lower == i.lower && upper == i.upper;
		}
		return false;
	}

	public int hashCode() {
		return lower * 31 + upper;
	}
}
