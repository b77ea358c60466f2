package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.util.Iterator;

/**
 * ImageAddressSpace that forwards to an AddressSpaceProxy and caches results on first
 * use. Unlike the sibling effigies, it hands its own proxy to the superclass.
 */
public
class ImageAddressSpaceEffigy
extends Effigy
implements ImageAddressSpace
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	AddressSpaceProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.AddressSpaceProxy";
	private		ImageProcess myCurrentProcess = null;


	public AddressSpaceProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageAddressSpaceEffigy(AddressSpaceProxy proxy,
		AddressSpaceProxy paproxy)
	{
		// Java requires the super call first, so the superclass receives the proxy before the null
		// check below can reject it.
		super(proxy); // proxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageAddressSpaceEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	public Iterator
	getProcesses()
	{
		// A fresh Iterator is fetched on every call, so callers do not share its position.
		return myproxy.getProcesses();
	}


	public ImageProcess
	getCurrentProcess()
	{
		if (myCurrentProcess==null)
			myCurrentProcess = myproxy.getCurrentProcess();
		return myCurrentProcess;
	}


	public ImagePointer
	getPointer(long address)
	{
		// Not cached, because the result depends on address. Each call wraps a fresh proxy
		// pointer.
		return (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.getPointer(address), context, context.getPlatformName());
	}

	/**
	 * Returns an iterator over the memory sections in this address space.
	 *
	 * @return an iterator over the memory sections.
	 */
	public Iterator
	getImageSections()
	{
		return myproxy.getImageSections();
	}
}
