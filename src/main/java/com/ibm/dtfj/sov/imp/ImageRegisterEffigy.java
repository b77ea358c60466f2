/*
 * Presents a register as the ImageRegister interface over an ImageRegisterProxy, keeping the name
 * and value once the proxy has returned them.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;

/**
 * ImageRegister over an ImageRegisterProxy that caches name and value after the first
 * non-null read.
 */
public
class ImageRegisterEffigy
extends Effigy
implements ImageRegister
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageRegisterProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageRegisterProxy";
	private		String myName = null;
	/**
	 * Typed as Number so that null can mark the value as unread; a null reply from the proxy is
	 * therefore fetched again on each call.
	 */
	private		Number myValue = null;


	public ImageRegisterProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageRegisterEffigy(ImageRegisterProxy proxy,
		AddressSpaceProxy paproxy)
	{
		// paproxy is passed on to the superclass, while proxy is kept and must not be null.
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageRegisterEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	public String
	getName()
	{
		if (myName==null)
			myName = myproxy.getName();
		return myName;
	}


	public Number
	getValue()
	{
		if (myValue==null)
			myValue = myproxy.getValue();
		return myValue;
	}
}
