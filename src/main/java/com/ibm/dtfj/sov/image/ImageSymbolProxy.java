package com.ibm.dtfj.sov.image;

/**
 * A named symbol of a module at an address.
 */
public interface ImageSymbolProxy {

	public ImagePointerProxy getAddress();

	public String getName();
}
