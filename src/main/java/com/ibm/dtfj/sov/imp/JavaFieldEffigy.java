/*
 * Presents a field of a Java class from the dump through the JavaField API by forwarding to a
 * JavaFieldProxy. The getters that describe the field read the proxy once and keep the answer. The
 * typed value getters take the object to read from, so they go to the proxy on every call. The
 * declaring class is wrapped by Effigy.create, which prefers the platform's JavaClassEffigy.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaFieldProxy}. Name, signature, modifiers and the
 * declaring class are kept; values are read from the proxy on every call.
 */
public class JavaFieldEffigy extends Effigy implements JavaField {

	protected JavaFieldProxy myproxy;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaFieldProxy getProxy() {
		return myproxy;
	}

	public JavaFieldEffigy(JavaFieldProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		if (myproxy == null) {
			throw new NullPointerException("JavaFieldEffigy Constructor: proxy is null.");
		}
	}

	public int hashCode() {
		return myproxy.hashCode();
	}

	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	private String myName = null;

	public String getName() {
		// Null means not yet read, so a null answer from the proxy is asked for again next time.
		if (myName == null) {
			myName = myproxy.getName();
		}
		return myName;
	}

	private String mySignature = null;

	public String getSignature() {
		if (mySignature == null) {
			mySignature = myproxy.getSignature();
		}
		return mySignature;
	}

	private int myModifiers;
	/**
	 * An int has no spare value meaning unset, so this flag marks that myModifiers holds the
	 * proxy's answer.
	 */
	private boolean isSetModifiers = false;

	public int getModifiers() {
		if (!isSetModifiers) {
			myModifiers = myproxy.getModifiers();
			isSetModifiers = true;
		}
		return myModifiers;
	}

	private JavaClassEffigy myDeclaringClass = null;

	public JavaClass getDeclaringClass() {
		if (myDeclaringClass == null) {
			// Cached after the first non-null result; a null declaring class proxy gives null here
			// and is looked up again on each call.
			myDeclaringClass = (JavaClassEffigy) Effigy.create("JavaClassEffigy", myproxy.getDeclaringClass(), context, context.getPlatformName());
		}
		return myDeclaringClass;
	}

	/**
	 * Object references come back from the proxy already as effigies.
	 */
	public Object get(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.get(obj);
	}

	public boolean getBoolean(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		// Each typed getter forwards unchanged, so what it returns or throws for a given object is
		// decided by the proxy.
		return myproxy.getBoolean(obj);
	}

	public byte getByte(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getByte(obj);
	}

	public char getChar(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getChar(obj);
	}

	public double getDouble(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getDouble(obj);
	}

	public float getFloat(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getFloat(obj);
	}

	public int getInt(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getInt(obj);
	}

	public long getLong(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getLong(obj);
	}

	public short getShort(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getShort(obj);
	}

	public String getString(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		return myproxy.getString(obj);
	}
}
