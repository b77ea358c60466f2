/*
 * Presents a symbol as the ImageSymbol interface over an ImageSymbolProxy, wrapping its address
 * through Effigy.create once and keeping the name once the proxy returns it.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSymbol;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageSymbolProxy;

/**
 * ImageSymbol over an ImageSymbolProxy, with address and name cached after the first
 * read.
 */
public
class ImageSymbolEffigy
extends Effigy
implements ImageSymbol
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageSymbolProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageSymbolProxy";
	private		ImagePointerEffigy myAddress = null;
	private		String myName = null;


	public ImageSymbolProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageSymbolEffigy(ImageSymbolProxy proxy,
		AddressSpaceProxy paproxy)
	{
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageSymbolEffigy Constructor: proxy is null.");
	}



	/**
	 * Hashing and equality defer to the proxy: equals hands obj straight to the proxy's equals.
	 */
	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	public ImagePointer
	getAddress()
	{
		if (myAddress==null){
			// The address wrapper is kept after the first non-null result, so getAddress returns
			// the same ImagePointerEffigy on later calls.
			myAddress = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.getAddress(), context, context.getPlatformName());
		}
		return myAddress;
	}


	public String
	getName()
	{
		if (myName==null)
			myName = myproxy.getName();
		return myName;

	}
}
