package com.ibm.dtfj.sov.image;

/**
 * The registers of a thread as saved in the dump, by index.
 */
public interface RegisterSet {

	public long getCount();

	public String getName(int index);

	public long getValue(int index);
}
