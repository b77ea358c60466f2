package com.ibm.dtfj.sov;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.lang.reflect.Constructor;

/**
 * Base of the effigies: the image API objects that wrap the proxies a dump reader hands out.
 * <p>
 * An effigy is made by name with {@link #create}. The class is taken from the platform's package,
 * <code>com.ibm.dtfj.sov.imp.&lt;platform&gt;.&lt;name&gt;</code>, and where the platform has none
 * of its own, from <code>com.ibm.dtfj.sov.imp.&lt;name&gt;</code>.
 */
public abstract class Effigy {

	static final String EFFIGY_PACKAGE = "com.ibm.dtfj.sov.imp.";

	/** address space the wrapped data lives in */
	protected AddressSpaceProxy context;

	/** structure the effigy was built from, null if it wraps a proxy */
	private DataObject source = null;

	public Effigy(AddressSpaceProxy context) {
		this.context = context;
	}

	public Effigy(DataObject source, AddressSpaceProxy context) {
		this(context);
		this.source = source;
	}

	public DataObject getDataObject() {
		return source;
	}

	/**
	 * Wraps a proxy in the named effigy.
	 * 
	 * @param effigyName simple class name of the effigy, e.g. "ImagePointerEffigy"
	 * @param proxy the proxy to wrap, or the address (Long) of the JVM's "Jvm" structure for a
	 *  JavaRuntimeEffigy
	 * @param context the address space the proxy belongs to
	 * @param platformName platform whose effigy class is preferred
	 * @return the effigy; null for a null proxy, and CorruptData unchanged
	 */
	public static Object create(String effigyName, Object proxy, AddressSpaceProxy context, String platformName) {
		if (proxy == null || proxy instanceof CorruptData) {
			return proxy;
		}
		try {
			if (proxy instanceof Long) {
				DataObject jvm = new DataObject(null, "Jvm", context);
				jvm.setAddress(((Long)proxy).longValue());
				proxy = jvm;
			}
			return construct(forName(EFFIGY_PACKAGE + platformName + "." + effigyName), proxy, context);
		} catch (Exception e) {
			throw failure(effigyName, e);
		}
	}

	/** @return e itself if it is a RuntimeException, else a RuntimeException caused by it */
	static RuntimeException failure(String effigyName, Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException)e;
		}
		RuntimeException re = new RuntimeException("Exception while trying to create effigy \"" + effigyName + "\"  " + e);
		re.initCause(e);
		return re;
	}

	/**
	 * @return the named effigy class, or where it does not exist, the class of the same simple
	 *  name in com.ibm.dtfj.sov.imp
	 */
	static Class forName(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return Class.forName(EFFIGY_PACKAGE + className.substring(className.lastIndexOf('.') + 1));
		}
	}

	/** Calls the public constructor (P, AddressSpaceProxy) of effigyClass whose P takes source. */
	static Object construct(Class effigyClass, Object source, AddressSpaceProxy context) throws Exception {
		Constructor[] ctors = effigyClass.getConstructors();
		for (int i = 0; i < ctors.length; i++) {
			Class[] params = ctors[i].getParameterTypes();
			if (params.length == 2 && params[0].isInstance(source)) {
				return ctors[i].newInstance(new Object[] {source, context});
			}
		}
		throw new IllegalArgumentException(effigyClass.getName() + " cannot wrap a " + source.getClass().getName());
	}
}
