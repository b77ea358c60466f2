/*
 * Presents a Java class from the dump through the JavaClass API by forwarding to a JavaClassProxy.
 * Single values such as the name, modifiers, superclass and loader are fetched once and kept in
 * the fields beside their getters. The field, method and constant pool iterators are rebuilt on
 * every call, and each proxy element is wrapped by Effigy.create as it is handed out. Related
 * classes, objects and pointers become effigies from the platform's package, or from
 * com.ibm.dtfj.sov.imp where the platform has none.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaClassProxy}
 */
public class JavaClassEffigy extends Effigy implements JavaClass {

	protected JavaClassProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaClassProxy getProxy() {
		return myproxy;
	}

	public JavaClassEffigy(JavaClassProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		if (myproxy == null) {
			throw new NullPointerException("JavaClassEffigy Constructor: proxy is null.");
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

	private JavaClassEffigy myComponentType = null;

	public JavaClass getComponentType() throws CorruptDataException {
		if (myComponentType == null) {
			// A null component type proxy comes back from Effigy.create as null, so the field
			// stays null and the proxy is asked again on later calls.
			myComponentType = (JavaClassEffigy) Effigy.create("JavaClassEffigy", myproxy.getComponentType(), context, context.getPlatformName());
		}
		return myComponentType;
	}

	/**
	 * The interface names come as they are: Strings, with CorruptData for names that could not
	 * be read.
	 */
	public Iterator getInterfaces() {
		return myproxy.getInterfaces();
	}

	private ImagePointerEffigy myID = null;

	public ImagePointer getID() {
		if (myID == null) {
			myID = (ImagePointerEffigy) Effigy.create("ImagePointerEffigy", myproxy.getID(), context, context.getPlatformName());
		}
		return myID;
	}

	public Iterator getDeclaredFields() {
		// Each call builds a fresh iterator over a fresh proxy iterator, so callers can walk the
		// fields more than once.
		return new EffigyProxyIterator("JavaFieldEffigy", myproxy.getDeclaredFields(), context, context.getPlatformName());
	}

	public Iterator getDeclaredMethods() {
		return new EffigyProxyIterator("JavaMethodEffigy", myproxy.getDeclaredMethods(), context, context.getPlatformName());
	}

	public Iterator getConstantPoolReferences() {
		return new EffigyProxyIterator("JavaObjectEffigy", myproxy.getConstantPoolReferences(), context, context.getPlatformName());
	}

	private boolean myIsArray;
	/**
	 * A boolean has no unset value, so this flag records whether myIsArray holds the proxy's
	 * answer; if isArray throws, the flag stays false and the next call asks again.
	 */
	private boolean isSetIsArray = false;

	public boolean isArray() throws CorruptDataException {
		if (!isSetIsArray) {
			myIsArray = myproxy.isArray();
			isSetIsArray = true;
		}
		return myIsArray;
	}

	private JavaObjectEffigy myObject = null;

	public JavaObject getObject() throws CorruptDataException {
		if (myObject == null) {
			myObject = (JavaObjectEffigy) Effigy.create("JavaObjectEffigy", myproxy.getObject(), context, context.getPlatformName());
		}
		return myObject;
	}

	private JavaClassEffigy mySuperclass = null;

	public JavaClass getSuperclass() throws CorruptDataException {
		if (mySuperclass == null) {
			mySuperclass = (JavaClassEffigy) Effigy.create("JavaClassEffigy", myproxy.getSuperclass(), context, context.getPlatformName());
		}
		return mySuperclass;
	}

	private int myModifiers;
	private boolean isSetModifiers = false;

	public int getModifiers() throws CorruptDataException {
		if (!isSetModifiers) {
			myModifiers = myproxy.getModifiers();
			isSetModifiers = true;
		}
		return myModifiers;
	}

	private JavaClassLoaderEffigy myClassLoader = null;

	/**
	 * The proxy gives the address of the loader's ClassLoaderShadow.
	 */
	public JavaClassLoader getClassLoader() throws CorruptDataException {
		if (myClassLoader == null) {
			// The proxy gives only an address, so a ClassLoaderShadow structure is placed there.
			// Effigy.create then picks the effigy constructor whose first parameter accepts a
			// DataObject, such as JavaClassLoaderEffigy(DataObject, AddressSpaceProxy).
			DataObject shadow = new DataObject(null, "ClassLoaderShadow", context);
			shadow.setAddress(myproxy.getClassLoader());
			myClassLoader = (JavaClassLoaderEffigy) Effigy.create("JavaClassLoaderEffigy", shadow, context, context.getPlatformName());
		}
		return myClassLoader;
	}
}
