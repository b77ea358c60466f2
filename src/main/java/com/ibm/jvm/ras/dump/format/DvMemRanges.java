/*
 * A memory range given by its start address and length; its metadata defaults to null.
 */
package com.ibm.jvm.ras.dump.format;

public abstract class DvMemRanges {

	public abstract DvAddress addressStart();
	public abstract long length();
	public byte[] getMetadata() {	return null; }
	
}
