/*
 * Presents an image as the Image interface by reading each value from an ImageProxy and keeping it
 * in a field after the first read. Numeric values pair a value field with an isSet flag, because
 * any long or int could be a real answer. Strings use null as the unread marker, so a null reply
 * is asked for again on the next call. Address spaces are not kept: each call builds a new
 * EffigyProxyIterator carrying a platform name derived from the system type.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProxy;

import java.util.Iterator;

/**
 * Image over an ImageProxy. Each value is asked of the proxy once and then kept. The
 * superclass gets the address space proxy, not the image proxy.
 */
public
class ImageEffigy
extends Effigy
implements Image
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageProxy";
	/**
	 * Each isSet flag is written only after the proxy call returns, so a DataUnavailable thrown by
	 * the proxy leaves the flag false and the next call tries again.
	 */
	private		long myCreationTime;
	private		boolean isSetCreationTime = false;
	private		long myInstalledMemory;
	private		boolean isSetInstalledMemory = false;
	private		int myProcessorCount;
	private		boolean isSetProcessorCount = false;
	private		String myProcessorType = null;
	private		String myProcessorSubType = null;
	private		String mySystemType = null;
	private		String mySystemSubType = null;


	public ImageProxy
	getProxy()
	{
		return myproxy;
	}


	/**
	 * The superclass receives paproxy while myproxy holds proxy, so getProxy returns the image
	 * proxy; the null check runs after super, so a null proxy throws NullPointerException only
	 * once the superclass constructor has run.
	 */
	public
	ImageEffigy(ImageProxy proxy,
		AddressSpaceProxy paproxy)
	{
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	/**
	 * Returns an iterator over the address spaces within this Image.
	 *
	 * @return an iterator over the address spaces.
	 */
	public Iterator
	getAddressSpaces()
	{
		// Reads the system type from the proxy rather than the cached field, so for example
		// "OS390" becomes "os390" and then "zos", and "Linux" becomes "linux"; a null system type
		// throws NullPointerException at toLowerCase.
		String platform = myproxy.getSystemType();
		platform = platform.toLowerCase();
		// The platform packages name OS/390 "zos".
		if (platform.equals("os390"))
			platform = "zos";
		return new EffigyProxyIterator("ImageAddressSpaceEffigy", myproxy.getAddressSpaces(), context, platform);
	}


	/**
	 * @return The date/time that the dump was created
	 */
	public long
	getCreationTime() throws DataUnavailable
	{
		if (!isSetCreationTime){
			myCreationTime = myproxy.getCreationTime();
			isSetCreationTime = true;
		}
		return myCreationTime;
	}


	public long
	getInstalledMemory() throws DataUnavailable
	{
		if (!isSetInstalledMemory){
			myInstalledMemory = myproxy.getInstalledMemory();
			isSetInstalledMemory = true;
		}
		return myInstalledMemory;
	}


	public int
	getProcessorCount() throws DataUnavailable
	{
		if (!isSetProcessorCount){
			myProcessorCount = myproxy.getProcessorCount();
			isSetProcessorCount = true;
		}
		return myProcessorCount;
	}


	public String
	getProcessorType()
	{
		if (myProcessorType==null)
			myProcessorType = myproxy.getProcessorType();
		return myProcessorType;
	}


	public String
	getProcessorSubType()
	{
		if (myProcessorSubType==null)
			myProcessorSubType = myproxy.getProcessorSubType();
		return myProcessorSubType;
	}


	public String
	getSystemType()
	{
		if (mySystemType==null)
			mySystemType = myproxy.getSystemType();
		return mySystemType;
	}


	public String
	getSystemSubType()
	{
		if (mySystemSubType==null)
			mySystemSubType = myproxy.getSystemSubType();
		return mySystemSubType;
	}
}
