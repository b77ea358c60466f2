/*
 * Wraps a JavaMonitorProxy as a JavaMonitor for the context address space. The name, the monitor's
 * object and its owner are fetched once and cached; the object and owner are wrapped through
 * Effigy.create as JavaObjectEffigy and JavaThreadEffigy. Both waiter lists are rebuilt on each
 * call as an EffigyProxyIterator of JavaThreadEffigy over the proxy's iterator, so nothing about
 * them is cached.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaMonitorProxy}
 */
public class JavaMonitorEffigy extends Effigy implements JavaMonitor {

	protected JavaMonitorProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaMonitorProxy getProxy() {
		return myproxy;
	}

	public JavaMonitorEffigy(JavaMonitorProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		if (myproxy == null) {
			throw new NullPointerException("JavaMonitorEffigy Constructor: proxy is null.");
		}
	}

	public int hashCode() {
		return myproxy.hashCode();
	}

	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	private String myName = null;

	public String getName() throws CorruptDataException {
		if (myName == null) {
			myName = myproxy.getName();
		}
		return myName;
	}

	private JavaObjectEffigy myObject = null;

	public JavaObject getObject() {
		if (myObject == null) {
			myObject = (JavaObjectEffigy) Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
		}
		return myObject;
	}

	/**
	 * Null until getOwner gets a non-null wrapper; while it stays null, the owner is looked up
	 * again on every call.
	 */
	private JavaThreadEffigy myOwner = null;

	public JavaThread getOwner() throws CorruptDataException {
		if (myOwner == null) {
			myOwner = (JavaThreadEffigy) Effigy.create("JavaThreadEffigy", myproxy.getOwner(), context, context.getPlatformName());
		}
		return myOwner;
	}

	public Iterator getEnterWaiters() {
		// A fresh iterator is made per call, and each waiter list takes its own iterator from the
		// proxy.
		return new EffigyProxyIterator("JavaThreadEffigy", myproxy.getEnterWaiters(), context, context.getPlatformName());
	}

	public Iterator getNotifyWaiters() {
		return new EffigyProxyIterator("JavaThreadEffigy", myproxy.getNotifyWaiters(), context, context.getPlatformName());
	}
}
