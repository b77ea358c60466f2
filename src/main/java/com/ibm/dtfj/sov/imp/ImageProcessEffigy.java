/*
 * Presents a process as the ImageProcess interface over an ImageProcessProxy. Command line,
 * environment, ID, signal name, pointer size and signal number are read once and kept. The current
 * thread and the executable are wrapped through Effigy.create once and kept too. Libraries, signal
 * handlers and threads get a new EffigyProxyIterator on every call, named with the effigy class
 * for its elements and given the context's platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

import java.util.Iterator;
import java.util.Properties;

/**
 * ImageProcess over an ImageProcessProxy. Most values are fetched once and kept, but
 * libraries, signal handlers and threads are rewrapped on every call, and runtimes are asked
 * of the proxy every time.
 */
public
class ImageProcessEffigy
extends Effigy
implements ImageProcess
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageProcessProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageProcessProxy";
	private		String myCommandLine = null;
	private		ImageThreadEffigy myCurrentThread = null;
	private		Properties myEnvironment = null;
	private		ImageModuleEffigy myExecutable = null;
	private		String myID = null;
	/**
	 * Pointer size and signal number use isSet flags because any int is a valid answer; each flag
	 * is set only after the proxy returns, so an exception from the proxy leaves it unset and the
	 * next call retries.
	 */
	private		int myPointerSize;
	private		boolean isSetPointerSize = false;
	private		String mySignalName = null;
	private		int mySignalNumber;
	private		boolean isSetSignalNumber = false;


	public ImageProcessProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageProcessEffigy(ImageProcessProxy proxy,
		AddressSpaceProxy paproxy)
	{
		// paproxy goes to the superclass, while proxy is the one kept and checked for null after
		// super has run.
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageProcessEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	/* ImageProcess interface methods *******************************************/
	public String
	getCommandLine() throws DataUnavailable, CorruptDataException
	{
		// String and object caches use null as the unread marker, so a null from the proxy is
		// asked for again on the next call.
		if (myCommandLine==null)
			myCommandLine = myproxy.getCommandLine();
		return myCommandLine;
	}

	public ImageThread
	getCurrentThread() throws CorruptDataException
	{
		if (myCurrentThread==null){
			// Wrapped once and cast to ImageThreadEffigy; a CorruptDataException from the proxy
			// propagates before the field is written, which leaves it null.
			myCurrentThread = (ImageThreadEffigy)Effigy.create("ImageThreadEffigy", myproxy.getCurrentThread(), context, context.getPlatformName());
		}
		return myCurrentThread;
	}

	public Properties
	getEnvironment() throws DataUnavailable, CorruptDataException
	{
		if (myEnvironment==null)
			myEnvironment = myproxy.getEnvironment();
		return myEnvironment;
	}

	public ImageModule
	getExecutable() throws DataUnavailable, CorruptDataException
	{
		if (myExecutable==null){
			// The executable module is wrapped as an ImageModuleEffigy and kept, so repeated calls
			// return the same wrapper object.
			myExecutable = (ImageModuleEffigy)Effigy.create("ImageModuleEffigy", myproxy.getExecutable(), context, context.getPlatformName());
		}
		return myExecutable;
	}

	public String
	getID()throws DataUnavailable, CorruptDataException
	{
		if (myID==null)
			myID = myproxy.getID();
		return myID;
	}

	public Iterator
	getLibraries() throws DataUnavailable, CorruptDataException
	{
		String platform;
		platform = context.getPlatformName();
		// Libraries are not kept here: each call asks the proxy for a fresh iterator and hands it
		// to a new EffigyProxyIterator named ImageModuleEffigy.
		return new EffigyProxyIterator("ImageModuleEffigy", myproxy.getLibraries(), context, platform);
	}

	public int
	getPointerSize()
	{
		if (!isSetPointerSize){
			myPointerSize = myproxy.getPointerSize();
			isSetPointerSize = true;
		}
		return myPointerSize;
	}

	public Iterator
	getRuntimes()
	{
		// The proxy keeps its runtimes, so each call gives them from the first.
		return myproxy.getRuntimes();
	}

	public Iterator
	getSignalHandlers() throws DataUnavailable
	{
		String platform;
		platform = context.getPlatformName();
		return new EffigyProxyIterator("ImageSignalHandlerEffigy", myproxy.getSignalHandlers(), context, platform);
	}

	public String
	getSignalName() throws DataUnavailable, CorruptDataException
	{
		if (mySignalName==null)
			mySignalName = myproxy.getSignalName();
		return mySignalName;
	}

	public int
	getSignalNumber() throws DataUnavailable, CorruptDataException
	{
		if (!isSetSignalNumber){
			mySignalNumber = myproxy.getSignalNumber();
			isSetSignalNumber = true;
		}
		return mySignalNumber;
	}
	public Iterator
	getThreads()
	{
		String platform;
		platform = context.getPlatformName();
		return new EffigyProxyIterator("ImageThreadEffigy", myproxy.getThreads(), context, platform);

	}
}
