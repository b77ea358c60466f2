/*
 * Records one loaded library's path as default-charset bytes, its load address and size.
 */
package com.ibm.jvm.ras.dump.frame;

public class LoadMap {
	long loadAddress;
	long size;
	byte[] pathname;
	byte[] symbolMap;
	
	public LoadMap(String name, long addr, long sz) {
		pathname = name.getBytes();
		loadAddress = addr;
		size = sz;
	}
	
	public String getPathName() {
	return new String(pathname);	
	}
}
