/*
 * Presents a signal handler as the ImageSignalHandler interface over an ImageSignalHandlerProxy.
 * The handler pointer is wrapped through Effigy.create once and kept, and the signal name is kept
 * once it is non-null. The signal number and the SIG_DFL, SIG_ERR and SIG_IGN answers each pair a
 * value field with an isSet flag.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSignalHandler;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageSignalHandlerProxy;

/**
 * ImageSignalHandler over an ImageSignalHandlerProxy. Every answer is read from the proxy
 * once and then reused.
 */
public
class ImageSignalHandlerEffigy
extends Effigy
implements ImageSignalHandler
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageSignalHandlerProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageSignalHandlerProxy";
	private		ImagePointerEffigy myHandler = null;
	private		String mySignalName = null;
	private		int mySignalNumber;
	/**
	 * Each isSet flag is written only after its proxy call returns, since false and 0 are real
	 * answers that cannot double as an unread marker.
	 */
	private		boolean isSetSignalNumber = false;
	private		boolean mySIG_DFL;
	private		boolean isSetSIG_DFL = false;
	private		boolean mySIG_ERR;
	private		boolean isSetSIG_ERR = false;
	private		boolean mySIG_IGN;
	private		boolean isSetSIG_IGN = false;


	public ImageSignalHandlerProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageSignalHandlerEffigy(ImageSignalHandlerProxy proxy,
		AddressSpaceProxy paproxy)
	{
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageSignalHandlerEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	/* ImageSignalHandler interface methods *******************************************/

	public ImagePointer
	getHandler()
	{
		if (myHandler==null){
			// Wrapped with the context's platform name and cast to ImagePointerEffigy; if the
			// wrapper comes back null, the proxy is asked again on the next call.
			myHandler = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.getHandler(), context, context.getPlatformName());
		}
		return myHandler;
	}

	public String
	getSignalName()
	{
		if (mySignalName==null)
			mySignalName = myproxy.getSignalName();
		return mySignalName;
	}

	public int
	getSignalNumber()
	{
		if (!isSetSignalNumber){
			mySignalNumber = myproxy.getSignalNumber();
			isSetSignalNumber = true;
		}
		return mySignalNumber;
	}

	public boolean
	isSIG_DFL() 
	{
		// Each of the three flags is fetched and cached on its own, so reading one never triggers
		// a proxy call for the others.
		if (!isSetSIG_DFL){
			mySIG_DFL = myproxy.isSIG_DFL();
			isSetSIG_DFL = true;
		}
		return mySIG_DFL;
	}

	public boolean
	isSIG_ERR()
	{
		if (!isSetSIG_ERR){
			mySIG_ERR = myproxy.isSIG_ERR();
			isSetSIG_ERR = true;
		}
		return mySIG_ERR;
	}

	public boolean
	isSIG_IGN()
	{
		if (!isSetSIG_IGN){
			mySIG_IGN = myproxy.isSIG_IGN();
			isSetSIG_IGN = true;
		}
		return mySIG_IGN;
	}
}
