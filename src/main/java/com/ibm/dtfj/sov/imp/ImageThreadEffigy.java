/*
 * Presents a native thread of the dump through the ImageThread API by forwarding to an
 * ImageThreadProxy. Effigy.create builds it through the (ImageThreadProxy, AddressSpaceProxy)
 * constructor. The inherited context supplies the platform name that picks the effigy classes for
 * registers and stack frames.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;

import java.util.Iterator;
import java.util.Properties;

/**
 * ImageThread over an ImageThreadProxy. The ID and properties are read once and kept; registers
 * and stack frames are rewrapped on every call.
 */
public
class ImageThreadEffigy
extends Effigy
implements ImageThread
{
	protected	ImageThreadProxy myproxy;
	private		String myID = null;
	private		Properties myProperties = null;


	public ImageThreadProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageThreadEffigy(ImageThreadProxy proxy,
		AddressSpaceProxy paproxy)
	{
		super(paproxy); // paproxy

		myproxy = proxy;
		// Effigy.create already returns null for a null proxy, so this check only matters for
		// direct construction; every method below dereferences myproxy.
		if (myproxy == null)	throw new NullPointerException("ImageThreadEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	/* ImageThread interface methods *******************************************/
	public String
	getID() throws CorruptDataException
	{
		// Null means not yet read, so a proxy that returns null is asked again on the next call,
		// and so is one that threw.
		if (myID==null)
			myID = myproxy.getID();
		return myID;
	}

	public Iterator
	getRegisters()
	{
		return new EffigyProxyIterator("ImageRegisterEffigy", myproxy.getRegisters(), context, context.getPlatformName());
	}

	public Iterator
	getStackFrames()
	{
		return new EffigyProxyIterator("ImageStackFrameEffigy", myproxy.getStackFrames(), context, context.getPlatformName());
	}

	public Iterator
	getStackSections()
	{
		// Stack sections pass through unwrapped, unlike registers and stack frames.
		return myproxy.getStackSections();
	}

	public Properties
	getProperties()
	{
		if (myProperties==null)
			myProperties = myproxy.getProperties();
		return myProperties;
	}
}
