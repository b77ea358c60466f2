package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaThreadProxy}
 */
public class JavaThreadEffigy extends Effigy implements JavaThread {

	/**
	 * Fully qualified name of the proxy class this effigy wraps.
	 */
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaThreadProxy";

	protected JavaThreadProxy myproxy;

	protected StructuredDataLocator MyDataLocator = null;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaThreadProxy getProxy() {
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
	public JavaThreadEffigy(JavaThreadProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		// super(context) must run first. A null proxy fails at construction, not on a later
		// getter.
		if (myproxy == null) {
			throw new NullPointerException("JavaThreadEffigy Constructor: proxy is null.");
		}
	}

	/**
	 * Get hashcode representing this JavaThread. This is the proxy's hashcode.
	 */
	public int hashCode() {
		return myproxy.hashCode();
	}

	/**
	 * Are two JavaThreads equal? This is determined by comparing JavaThreads'
	 * Proxies
	 */
	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	private ImageThreadEffigy myImageThread = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getImageThread()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getImageThread()
	 */
	public ImageThread getImageThread() throws CorruptDataException {
		if (myImageThread == null) {
			// The thread effigy is chosen by name and platform. A null result or a thrown
			// CorruptDataException leaves the field null, so it is fetched again.
			myImageThread = (ImageThreadEffigy) Effigy.create("ImageThreadEffigy", myproxy.getImageThread(), context, context.getPlatformName());
		}
		return myImageThread;
	}
	
	private ImagePointerEffigy myJNIEnv = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getJNIEnv()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getJNIEnv()
	 */
	public ImagePointer getJNIEnv() throws CorruptDataException {
		if (myJNIEnv == null) {
			myJNIEnv = (ImagePointerEffigy) Effigy.create("ImagePointerEffigy", myproxy.getJNIEnv(), context, context.getPlatformName());
		}
		return myJNIEnv;
	}
	
	private String myName = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getName()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getName()
	 */
	public String getName() throws CorruptDataException {
		// A null name from the proxy is not cached, so each call asks the proxy again.
		if (myName == null) {
			myName = myproxy.getName();
		}
		return myName;
	}
	
	private JavaObjectEffigy myObject = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getObject()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getObject()
	 */
	public JavaObject getObject() throws CorruptDataException {
		if (myObject == null) {
			// The cast needs the created object to be a JavaObjectEffigy. If the proxy throws,
			// nothing is cached.
			myObject = (JavaObjectEffigy) Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
		}
		return myObject;
	}
	
	private int myPriority;
	/**
	 * An int has no unset value, so this flag records whether the priority was read. Zero is
	 * cached like any other priority.
	 */
	private boolean isSetPriority = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getPriority()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getPriority()
	 */
	public int getPriority() throws CorruptDataException {
		if (!isSetPriority) {
			myPriority = myproxy.getPriority();
			isSetPriority = true;
		}
		return myPriority;
	}
	
	/**
	 * This builds a fresh wrapping iterator on every call, each element wrapped as the platform's
	 * JavaStackFrameEffigy.
	 */
	public Iterator getStackFrames() {
		String platform = context.getPlatformName();
		return new EffigyProxyIterator("JavaStackFrameEffigy", myproxy.getStackFrames(), context, platform);
	}
	
	private Iterator myStackSections = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getStackSections()}
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getStackSections()
	 */
	public Iterator getStackSections() {
		// A fresh iterator is fetched on every call, so callers do not share its position.
		myStackSections = myproxy.getStackSections();
		return myStackSections;
	}
	
	private int myState;
	private boolean isSetState = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaThread#getState()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaThreadProxy#getState()
	 */
	public int getState() throws CorruptDataException {
		// The flag is set only after getState returns. A CorruptDataException leaves it unset, so
		// the state is read again next time.
		if (!isSetState) {
			myState = myproxy.getState();
			isSetState = true;
		}
		return myState;
	}

}
