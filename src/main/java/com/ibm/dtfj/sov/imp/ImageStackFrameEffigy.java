/*
 * Presents a stack frame as the ImageStackFrame interface over an ImageStackFrameProxy. The base
 * pointer and procedure address are passed through Effigy.create with the context's platform name
 * on first use, and the wrappers are kept. The procedure name is kept once the proxy returns
 * non-null.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;

/**
 * ImageStackFrame over an ImageStackFrameProxy. Base pointer, procedure address and name
 * are fetched once and kept.
 */
public
class ImageStackFrameEffigy
extends Effigy
implements ImageStackFrame
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImageStackFrameProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImageStackFrameProxy";
	private		ImagePointerEffigy myBasePointer = null;
	private		ImagePointerEffigy myProcedureAddress = null;
	private		String myProcedureName = null;


	public ImageStackFrameProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImageStackFrameEffigy(ImageStackFrameProxy proxy,
		AddressSpaceProxy paproxy)
	{
		// The superclass gets paproxy; proxy is the object kept, checked for null and returned by
		// getProxy.
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImageStackFrameEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	public ImagePointer
	getBasePointer()
	{
		if (myBasePointer==null){
			// Cast to ImagePointerEffigy, so a wrapper of another type throws ClassCastException;
			// a null wrapper leaves the cache empty for the next call.
			myBasePointer = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.getBasePointer(), context, context.getPlatformName());
		}
		return myBasePointer;
	}


	public ImagePointer
	getProcedureAddress()
	{
		if (myProcedureAddress==null){
			myProcedureAddress = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.getProcedureAddress(), context, context.getPlatformName());
		}
		return myProcedureAddress;

	}


	public String
	getProcedureName()
	{
		if (myProcedureName==null)
			myProcedureName = myproxy.getProcedureName();
		return myProcedureName;
	}
}
