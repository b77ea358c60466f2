/*
 * Creates proxy implementations by reflection: getProxy maps a short proxy name to a class in the
 * imp subpackage and calls its public (DataObject, AddressSpaceProxy) constructor. setImageType
 * records the image type name, accepting only type 1. The class has only static members and a
 * private constructor.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The ProxyFactory allows the other factories to be decoupled from the
 * types which they return.
 *<p>
 * Proxies are instantiated by name from the <code>imp</code> subpackage,
 * as <code>&lt;name&gt;Impl</code>.
 */
public class ProxyFactory {
	private static String imageTypeName;

	private ProxyFactory() {}
		
	/**
	 * Any image value other than 1 throws UnsupportedFormatException and leaves imageTypeName as
	 * it was.
	 */
	public static void setImageType(int image) throws UnsupportedFormatException {
		if (image == 1) {
			imageTypeName = "sov";
		} else {
			throw new UnsupportedFormatException("Can't generate proxies for image type "+image+
					", check the version of jextract used to create sdff");
		}
	}
	
	public static Object getProxy(String proxyName, DataObject dataObject, AddressSpaceProxy addressSpace ) {
		ProxyFactory handle =  new ProxyFactory();
		// For example, proxyName "JavaObjectProxy" gives
		// com.ibm.dtfj.sov.java.imp.JavaObjectProxyImpl; getConstructor then finds only a public
		// constructor with exactly these two parameter types.
		String proxyClassName = handle.getClass().getPackage().getName() + ".imp." + proxyName + "Impl" ;
		
		
		try {
			Class proxyClass = Class.forName(proxyClassName);
			Constructor ctor = proxyClass.getConstructor(new Class[]{Class.forName("com.ibm.dtfj.sov.data.DataObject"), Class.forName("com.ibm.dtfj.sov.image.AddressSpaceProxy")});
			return ctor.newInstance(new Object[] {dataObject, addressSpace});
		} catch (Exception e) {
			// Wrap the exception in a runtime exception	
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				// Checked exceptions become an unchecked RuntimeException carrying the cause, so
				// callers need no throws clause. An InvocationTargetException also has the
				// constructor's own exception printed to System.err.
				RuntimeException re = new RuntimeException("Exception while trying to instantiate proxy \"" + proxyClassName + "\"  " + e);
				re.initCause(e);
				if (e instanceof InvocationTargetException) {
					((InvocationTargetException)e).getTargetException().printStackTrace(System.err);
				}
				throw re;
			}
		}
		
	}
}
