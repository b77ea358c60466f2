/*
 * Presents a Java class loader of the dump through the JavaClassLoader API. It starts from the
 * loader's ClassLoaderShadow structure rather than from a proxy. The constructor keeps that
 * structure as its data object and asks ProxyFactory for a JavaClassLoaderProxy over it. Every
 * other method forwards to that proxy, wrapping the classes and the loader's object as effigies.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.ProxyFactory;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaClassLoaderProxy}, built from the loader's
 * ClassLoaderShadow structure.
 */
public class JavaClassLoaderEffigy extends Effigy implements JavaClassLoader {

	protected JavaClassLoaderProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaClassLoaderProxy getProxy() {
		return myproxy;
	}

	/**
	 * @param source the loader's ClassLoaderShadow
	 * @param context address space of the loader
	 */
	public JavaClassLoaderEffigy(DataObject source, AddressSpaceProxy context) {
		// Passing source up keeps it available through getDataObject, which an EffigyListIterator
		// uses as the start of its mapto selector.
		super(source, context);
		myproxy = (JavaClassLoaderProxy) ProxyFactory.getProxy("JavaClassLoaderProxy", source, context);
	}

	public int hashCode() {
		return myproxy.hashCode();
	}

	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	public Iterator getDefinedClasses() {
		return new EffigyProxyIterator("JavaClassEffigy", myproxy.getDefinedClasses(), context, context.getPlatformName());
	}

	public Iterator getCachedClasses() {
		return new EffigyProxyIterator("JavaClassEffigy", myproxy.getCachedClasses(), context, context.getPlatformName());
	}

	public JavaClass findClass(String name) {
		// Not cached: each call asks the proxy again and makes a new effigy, and a null proxy
		// result comes back as null.
		return (JavaClassEffigy) Effigy.create("JavaClassEffigy", myproxy.findClass(name), context, context.getPlatformName());
	}

	private JavaObjectEffigy myObject = null;

	public JavaObject getObject() throws CorruptDataException {
		if (myObject == null) {
			myObject = (JavaObjectEffigy) Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
		}
		return myObject;
	}
}
