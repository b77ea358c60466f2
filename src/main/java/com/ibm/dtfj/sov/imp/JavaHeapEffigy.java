/*
 * Wraps a JavaHeapProxy as a JavaHeap for the context address space, and most calls go straight to
 * the proxy. The heap name is fetched once and cached. The object iterator is wrapped in an
 * EffigyProxyIterator for JavaObjectEffigy, but the section iterator is the proxy's own.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaHeapProxy}
 */
public class JavaHeapEffigy extends Effigy implements JavaHeap {

	/**
	 * The constructor throws NullPointerException when this would be null.
	 */
	protected JavaHeapProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaHeapProxy getProxy() {
		return myproxy;
	}

	public JavaHeapEffigy(JavaHeapProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		if (myproxy == null) {
			throw new NullPointerException("JavaHeapEffigy Constructor: proxy is null.");
		}
	}

	public int hashCode() {
		return myproxy.hashCode();
	}

	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	/**
	 * Stays null until getName first runs; if the proxy returns null, the proxy is asked again on
	 * every call.
	 */
	private String myName = null;

	public String getName() {
		if (myName == null) {
			myName = myproxy.getName();
		}
		return myName;
	}

	public Iterator getObjects() {
		return new EffigyProxyIterator("JavaObjectEffigy", myproxy.getObjects(), context, context.getPlatformName());
	}

	public Iterator getSections() {
		return myproxy.getSections();
	}
}
