/*
 * Holds a register's name and value, compared by both, so equal registers hash alike.
 */
package com.ibm.dtfj.sov.image;

/**
 * A register's name and value. Two registers are equal when both are.
 */
public class ImageRegisterProxy {

	private String name;
	private long value;

	public ImageRegisterProxy(String name_, long value_) {
		this.name = name_;
		this.value = value_;
	}

	public String getName() {
		return name;
	}

	public Number getValue() {
		return new Long(value);
	}

	public boolean equals(Object obj) {
		return (obj instanceof ImageRegisterProxy) && ((ImageRegisterProxy)obj).value == value
			&& name.equals(((ImageRegisterProxy)obj).name);
	}

	public int hashCode() {
		// Folds both 32-bit halves of the value into the name's hash; for 0x100000001 the halves
		// cancel, leaving the name's hash.
		return name.hashCode() ^ (int)value ^ (int)(value >> 32);
	}
}
