/*
 * Wraps a JavaMethodProxy as a JavaMethod for the context address space. Name, signature,
 * modifiers and declaring class are read from the proxy once and kept, and the declaring class is
 * turned into a JavaClassEffigy through Effigy.create. The bytecode and compiled section iterators
 * come straight from the proxy, neither wrapped nor cached.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.Iterator;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaMethodProxy}
 */
public class JavaMethodEffigy extends Effigy implements JavaMethod {

	protected JavaMethodProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaMethodProxy getProxy() {
		return myproxy;
	}

	public JavaMethodEffigy(JavaMethodProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		if (myproxy == null) {
			throw new NullPointerException("JavaMethodEffigy Constructor: proxy is null.");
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

	private String mySignature = null;

	public String getSignature() throws CorruptDataException {
		if (mySignature == null) {
			mySignature = myproxy.getSignature();
		}
		return mySignature;
	}

	private int myModifiers;
	/**
	 * An int has no empty value to test, and 0 is a valid modifiers word, so this flag records
	 * whether myModifiers has been filled.
	 */
	private boolean isSetModifiers = false;

	public int getModifiers() throws CorruptDataException {
		if (!isSetModifiers) {
			myModifiers = myproxy.getModifiers();
			// Set only after the proxy call returns, so a CorruptDataException leaves the flag
			// false and the next call retries.
			isSetModifiers = true;
		}
		return myModifiers;
	}

	private JavaClassEffigy myDeclaringClass = null;

	public JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable {
		if (myDeclaringClass == null) {
			myDeclaringClass = (JavaClassEffigy) Effigy.create("JavaClassEffigy", myproxy.getDeclaringClass(), context, context.getPlatformName());
		}
		return myDeclaringClass;
	}

	public Iterator getBytecodeSections() {
		return myproxy.getBytecodeSections();
	}

	public Iterator getCompiledSections() {
		return myproxy.getCompiledSections();
	}
}
