package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaStackFrameProxy}
 */
public class JavaStackFrameEffigy extends Effigy implements JavaStackFrame {

	/**
	 * Fully qualified name of the proxy class this effigy wraps.
	 */
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaStackFrameProxy";

	protected JavaStackFrameProxy myproxy;

	protected StructuredDataLocator MyDataLocator = null;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaStackFrameProxy getProxy() {
		return myproxy;
	}

	/**
	 * Constructor
	 * 
	 * @param p
	 *            proxy
	 * @param context
	 *            AddressSpaceProxy
	 */
	public JavaStackFrameEffigy(JavaStackFrameProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		// super(context) must run first. A null proxy fails here instead of inside later getters.
		if (myproxy == null) {
			throw new NullPointerException("JavaStackFrameEffigy Constructor: proxy is null.");
		}
	}

	/**
	 * Get hashcode representing this JavaStackFrame. This is the proxy's
	 * hashcode.
	 */
	public int hashCode() {
		return myproxy.hashCode();
	}

	/**
	 * Are two JavaStackFrames equal? This is determined by comparing
	 * JavaStackFrames' Proxies
	 */
	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	private ImagePointerEffigy myBasePointer = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaStackFrame#getBasePointer()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaStackFrameProxy#getBasePointer()
	 */
	public ImagePointer getBasePointer() throws CorruptDataException {
		// Null means not yet fetched. If the proxy throws CorruptDataException, the field stays
		// null and the next call tries again.
		if (myBasePointer == null) {
			myBasePointer = (ImagePointerEffigy) Effigy.create("ImagePointerEffigy", myproxy.getBasePointer(), context, context.getPlatformName());
		}
		return myBasePointer;
	}
	
	private JavaLocationEffigy myLocation = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaStackFrame#getLocation()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaStackFrameProxy#getLocation()
	 */
	public JavaLocation getLocation() throws CorruptDataException {
		if (myLocation == null) {
			// The cast throws ClassCastException if the effigy created for this platform is not a
			// JavaLocationEffigy.
			myLocation = (JavaLocationEffigy) Effigy.create("JavaLocationEffigy", myproxy.getLocation(), context, context.getPlatformName());
		}
		return myLocation;
	}

}
