/*
 * Describes one field declared by a Java class and reads its value from a dump. Each getter takes
 * the object holding the value, or null for a static field. get returns the value as an Object,
 * the typed getters return it as that primitive, and getString returns it as a String. Reads can
 * fail with CorruptDataException or MemoryAccessException.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;

/**
 * A field declared by a Java class. The getters read its value in the given object (null for a
 * static field).
 */
public interface JavaFieldProxy {

	public String getName();

	public String getSignature();

	public int getModifiers();

	/**
	 * The declaring class comes back as a proxy, not as a JavaClass.
	 */
	public JavaClassProxy getDeclaringClass();

	public Object get(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public boolean getBoolean(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public byte getByte(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public char getChar(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public double getDouble(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public float getFloat(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public int getInt(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public long getLong(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public short getShort(JavaObject obj) throws CorruptDataException, MemoryAccessException;

	public String getString(JavaObject obj) throws CorruptDataException, MemoryAccessException;
}
