/*
 * Presents a module as the ImageModule interface over an ImageModuleProxy. Name and properties are
 * kept once the proxy returns a non-null value, and sections are copied into a list on first use.
 * Symbols are not kept: every call hands a fresh proxy iterator to a new EffigyProxyIterator
 * together with the context's platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * ImageModule over an ImageModuleProxy that caches name, properties and sections after
 * the first successful read.
 */
public
class ImageModuleEffigy
extends Effigy
implements ImageModule
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageModuleProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageModuleProxy";
	private		String myName = null;
	private		Properties myProperties = null;
	private		Iterator mySections = null;
	private		List mySectionList = null;


	public ImageModuleProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageModuleEffigy(ImageModuleProxy proxy,
		AddressSpaceProxy paproxy)
	{
		// Same shape as the sibling effigies: paproxy goes to the superclass, and proxy is kept
		// and checked for null afterwards.
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageModuleEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	public String
	getName()
		throws CorruptDataException
	{
		if (myName==null)
			myName = myproxy.getName();
		return myName;
	}


	public Properties
	getProperties()
		throws CorruptDataException
	{
		if (myProperties==null)
			myProperties = myproxy.getProperties();
		return myProperties;
	}


	public Iterator
	getSections()
	{
		// The sections are read once and cached; each call returns a new Iterator over them.
		if (mySectionList==null) {
			// The list is built in a local and stored only once the loop ends, so if the proxy
			// iterator throws partway the cache stays null and the next call starts over;
			// mySections is left holding the drained proxy iterator.
			List sections = new ArrayList();
			for (mySections = myproxy.getSections(); mySections.hasNext();)
				sections.add(mySections.next());
			mySectionList = sections;
		}
		return mySectionList.iterator();
	}


	public Iterator
	getSymbols()
	{
		String platform;
		platform = context.getPlatformName();
		return new EffigyProxyIterator("ImageSymbolEffigy", myproxy.getSymbols(), context, platform);
	}
}
