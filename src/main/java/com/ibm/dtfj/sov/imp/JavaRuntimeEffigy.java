/*
 * Exposes a Java runtime, read from a dump's data object, through the JavaRuntime interface by
 * forwarding to a proxy built from that same data. Collection getters wrap each proxy element in a
 * platform-specific effigy. Single values and the class loader list are fetched once and kept in
 * fields. Identity rests on the data object, not on the proxy.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyIterator;
import com.ibm.dtfj.sov.EffigyListIterator;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.ProxyFactory;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaRuntimeProxy}
 * 
 */
public class JavaRuntimeEffigy extends Effigy implements JavaRuntime {

	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaRuntimeProxy";

	/**
	 * The data object this effigy was built from; hashCode and equals both use it, so two effigies
	 * over equal data objects count as equal.
	 */
	protected DataObject MyDataObject;

	public JavaRuntimeProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaRuntimeProxy getProxy() {
		return myproxy;
	}

	public int hashCode() {
		return MyDataObject.hashCode();
	}

	/**
	 * Equal only to another JavaRuntimeEffigy whose data object is equal; proxies are never
	 * compared, which keeps this consistent with hashCode.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof JavaRuntimeEffigy) {
			JavaRuntimeEffigy e = (JavaRuntimeEffigy) obj;
			return MyDataObject.equals(e.MyDataObject);
		}
		return false;
	}

	/**
	 * Constructor
	 * 
	 * @param source
	 *  data object representing data from which to extract properties to initialise this effigy
	 * @param context
	 *  context(address space) to which this data belongs to
	 */
	public JavaRuntimeEffigy(DataObject source, AddressSpaceProxy context) {
		super(source, context);
		MyDataObject = source;
		// The proxy is made from the same source and context, so every delegating method below
		// reads the same runtime data.
		myproxy = (JavaRuntimeProxy) ProxyFactory.getProxy("JavaRuntimeProxy", source, context);
	}
	
	public Iterator getCompiledMethods() {
		// The platform name picks which effigy class wraps each element; a new wrapping iterator
		// is built on every call and nothing is cached.
		String platform = context.getPlatformName();
		return new EffigyProxyIterator("JavaMethodEffigy", myproxy.getCompiledMethods(), context, platform);
	}
	
	public Iterator getHeaps() {
		String platform = context.getPlatformName();
		return new EffigyProxyIterator("JavaHeapEffigy", myproxy.getHeaps(), context, platform);
	}
	
	private ImagePointerEffigy myJavaVM = null;
	
	public ImagePointer getJavaVM() throws CorruptDataException {
		if (myJavaVM == null) {
			// Built on the first call and reused; if the proxy throws CorruptDataException,
			// nothing is stored and the next call tries again.
			myJavaVM = (ImagePointerEffigy) Effigy.create("ImagePointerEffigy", myproxy.getJavaVM(), context, context.getPlatformName());
		}
		return myJavaVM;
	}
	
	public Iterator getMonitors() {
		String platform = context.getPlatformName();
		return new EffigyProxyIterator("JavaMonitorEffigy", myproxy.getMonitors(), context, platform);
	}
	
	public Iterator getThreads() {
		String platform = context.getPlatformName();
		return new EffigyProxyIterator("JavaThreadEffigy", myproxy.getThreads(), context, platform);
	}
	
	public Object getTraceBuffer(String address, boolean headerOnly) throws CorruptDataException {
		return myproxy.getTraceBuffer(address, headerOnly);
	}
	
	public void setProcessAndJVM(ImageProcessProxy proxy, long addr) {
		myproxy.setProcessAndJVM(proxy, addr);
	}

	private String myVersion = null;

	public String getVersion() throws CorruptDataException {
		if (myVersion == null) {
			// A null result is not remembered, so the proxy is asked again on later calls.
			myVersion = myproxy.getVersion();
		}
		return myVersion;
	}
	
	private String myFullVersion = null;

	public String getFullVersion() throws CorruptDataException {
		if (myFullVersion == null) {
			myFullVersion = myproxy.getVersion();
		}
		return myFullVersion;
	}

	
	private EffigyIterator myJavaClassLoaders = null;

	public Iterator getJavaClassLoaders() {
		if (myJavaClassLoaders == null) {
			// The class name is built from the platform name, so each platform's
			// JavaClassLoaderEffigy lives in a sub-package named after it.
			String className = "com.ibm.dtfj.sov.imp." + context.getPlatformName() + "." + "JavaClassLoaderEffigy";
			// The loaders are walked from the class_loader_shadows field through each entry's next
			// link; the list iterator is created once and kept, and each call asks it for an
			// iterator.
			myJavaClassLoaders = new EffigyListIterator(this, className, context, ("facade.cl.(ClData*)dataP.class_loader_shadows"), "next");
		}
		return myJavaClassLoaders.getIterator();
	}
	

}
