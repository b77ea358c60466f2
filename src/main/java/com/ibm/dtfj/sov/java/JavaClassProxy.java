package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

import java.util.Iterator;

/**
 * A class with a common APIs to <code>JavaClassLoader</code> and
 * <code>JavaClass</code> and <code>JavaArrayClass</code> in com.ibm.dtfj.java
 * <p>
 * The purpose of this interface is to provide client applications with a way of
 * handling class loaders and classes in a standard way.
 *This interface does not duplicate
 * <code>JavaReferenceType</code>, though it is similar and adds convenience
 * for some purposes.
 **/
public interface JavaClassProxy {


	/** Name of the class 
	 */
	public String getName () throws CorruptDataException; 

	/**
	 * If an array class then return the component type;
	 * if not an array type throw IllegalArgumentException
	 * if corrupted throw CorruptDataException.
	 * @return the component type
	 */
	public JavaClassProxy getComponentType() throws IllegalArgumentException, CorruptDataException;

	/**
	 * @return Iterator of JavaClassProxy
	 */
	public Iterator getInterfaces ();

	/**
	 * @return the ID of the class unique in the address space 
	 */
	public ImagePointerProxy getID ();

	/**
	 * @return An iterator of Fields declared by this class
	 */
	public Iterator getDeclaredFields();

	/**
	 * @return An iterator of Methods declared by this class
	 */
	public Iterator getDeclaredMethods();

	/**
	 * @return An iterator of the constant pool references of this class
	 */
	public Iterator getConstantPoolReferences();


	/** @return true if the class is an array class */
	public boolean isArray() throws CorruptDataException ;

	/** If the class is an object class (so isArray returns false)
	 * then the reflected object of that class is returned.
	 * @return the object corresponding to this class
	 * @throws CorruptDataException 
	 **/
	public JavaObjectProxy getObject() throws CorruptDataException;

	/**
	 * @return the superclass or null if there is no superclass or the 
	 * class is an array class
	 * @throws CorruptDataException if the superclass is not in the corefile
	 */
	public JavaClassProxy getSuperclass() throws CorruptDataException;

	/**
	 * @return the modifiers flags for the class
	 * @throws CorruptDataException if the modifier data is corrupt 
	 */
	public int getModifiers()throws CorruptDataException;

	/**
	 * @return the class Loader Object address. 
	 * @throws CorruptDataException 
	 */
	public long getClassLoader() throws CorruptDataException;

}
