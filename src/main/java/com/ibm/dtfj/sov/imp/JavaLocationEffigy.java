/*
 * Wraps a JavaLocationProxy as a JavaLocation for the context address space. Line number, file
 * name and compilation level go straight to the proxy on every call, with its exceptions. The
 * address and the method are wrapped through Effigy.create on first use and kept in fields, so
 * later calls return the same wrapper.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaLocationProxy}
 */
public class JavaLocationEffigy extends Effigy implements JavaLocation {

	protected JavaLocationProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaLocationProxy getProxy() {
		return myproxy;
	}

	public JavaLocationEffigy(JavaLocationProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		if (myproxy == null) {
			throw new NullPointerException("JavaLocationEffigy Constructor: proxy is null.");
		}
	}

	public int hashCode() {
		return myproxy.hashCode();
	}

	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	/**
	 * Null means not built yet; while it stays null, each call asks the proxy and Effigy.create
	 * again.
	 */
	private ImagePointerEffigy myAddress = null;

	public ImagePointer getAddress() throws CorruptDataException {
		if (myAddress == null) {
			// If the proxy throws CorruptDataException, nothing is cached and the next call tries
			// again.
			myAddress = (ImagePointerEffigy) Effigy.create("ImagePointerEffigy", myproxy.getAddress(), context, context.getPlatformName());
		}
		return myAddress;
	}

	public int getLineNumber() throws DataUnavailable, CorruptDataException {
		return myproxy.getLineNumber();
	}

	public String getFilename() throws DataUnavailable, CorruptDataException {
		return myproxy.getFilename();
	}

	public int getCompilationLevel() throws CorruptDataException {
		return myproxy.getCompilationLevel();
	}

	private JavaMethodEffigy myMethod = null;

	public JavaMethod getMethod() throws CorruptDataException {
		if (myMethod == null) {
			myMethod = (JavaMethodEffigy) Effigy.create("JavaMethodEffigy", myproxy.getMethod(), context, context.getPlatformName());
		}
		return myMethod;
	}
}
