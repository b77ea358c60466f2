package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

import java.util.Iterator;

/**
 * <P>Plain Old Java Objects, POJOs, represent instances of Class
 * <PRE>
 * Users should avoid attempts to alter the state of the fields of these
 * objects because the way in which the address space is loaded and evolves may make
 * the modification fail (or may have unknown side-effects such as causing an
 * object which is locked to be unlocked), or may simply not affect the function of the JVM
 * of which the address space is a snapshot.</PRE>
 * <P>
 * Note that there may be problems accessing data within an address space due to 
 * inconsistent views of object state depending on when threads snapshot
 * state during a corefile gather.</P>
 * <P>
 * <I>Instances of this class must provide equality comparisons - i.e. compare the address
 * and the arrayDataAddress if one exists
 * </I></P>
 * <h2>Locks</h2> The lock bits provide an indication of how a lock is currently
 * constituted in the machine code relating to that object
 * <P>
 * This interface provides information for simpler class-by-class object
 * profiling (see {@link #isContendedFor()}, {@link #isFlatLocked()} and
 * {@link #isInflatedLocked()}).
 * <p>
 * The user should not use this interface for dump analysis - they should
 * use interfaces in the <code>com.ibm.dtfj.java</code> package. 
 **/
public interface JavaObjectProxy {


	/** 
	@return The address of this object.
	*/
	public long getAddress();

	/** the hashcode value generated for, and moved with, the data in the object
	@return hashcode
	@throws CorruptDataException */
	public long getHashcode() throws DataUnavailable, CorruptDataException;
	
	/**
	 * @return the heap attributes of this object
	 */
	public String getHeapAttributes() throws CorruptDataException;
	
	


	/**
	 * @return the lock attributes of this object
	 */
	public String getLockAttributes ();
	
	/** Address of the embedded class block (JavaClass) if there is one */
	public long getClassAddress();

	/** A string indicating type of object for use in reports - fully qualified (e.g., "java.lang.String") */
	public String getClassName() throws CorruptDataException;
	
	/**
	 * If parent is an array then returns the size,
	 * in elements, of the array; 
	 * if not an array then throws IllegalArgumentException.
	 * 
	 * @throws CorruptDataException if the array size has some invalid value. 
	 */
	public int getArraySize() throws IllegalArgumentException, CorruptDataException;

	/**
	@return Iterator of the fields of this object
	@throws CorruptDataException if the data corresponding to one or more field values etc is corrupt. */
	public Iterator getFields() throws CorruptDataException;
	
	/** 
	 * @return an implementation-specific accessor to allow navigation over a loaded array
	 */
	public ArrayAccessor getArrayAccessor() throws CorruptDataException;

	/**
		@return the size of the object in bytes
		*/
	public long getSize();
	
	/**
	 *@return true if the object is an instance of java.lang.Class or one
	 * of its subclasses
	 */
	public boolean isClass();
	/**
	 * Heap-state flags for this object. Only isMarked declares CorruptDataException, so it is the
	 * only flag query here whose caller must handle unreadable data.
	 */
	public boolean isPinned();
	public boolean isDosed();
	public boolean isSwapped();
	/**
	 * The one flag that may fail: a CorruptDataException means the mark state could not be
	 * determined, which is not the same as a false answer.
	 */
	public boolean isMarked() throws CorruptDataException;
	/**
	 * Reports a state flag only; the hashcode values themselves come from getHashcode and
	 * getPersistentHashcode, which may instead throw DataUnavailable or CorruptDataException.
	 */
	public boolean isHashed();
	public boolean isMoved();
	
	/***
	 * @return true if the object has been locked on and a thread was waiting on it
	 */
	public boolean isContendedFor(); 
	
	/**
	 *locked by a thread still 
	 */
	public boolean isFlatLocked();

	/**
	 * the object has a lock record in the JVM
	 */
	
	public boolean isInflatedLocked();
	
	
	/** 
	@return  the ID of the object 
	*/
	public ImagePointerProxy getID();
	
	/** 
	@return  the JVM-assigned hashcode (which is usually generated for an
	object the first time its hashcode is needed so that it can be used in
	Java collections) 
	* @throws CorruptDataException 
	* @throws DataUnavailable 
	*/
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException ;
	
	/** Copy the specified number of elements from (this objects') array 
	into the specified destination array, starting at the specified position. 
	* @param srcOffset   the starting index of the copy
     * @param dest   the array to be copied into
     * @param destOffset  the starting index for the destination array
     * @param length   number of elements to copy.
     * @throws CorruptDataException is one of the two objects is corrupt.
     * @throws MemoryAccessException if the array data could not be read. */
	public void arraycopy (int srcOffset, Object dest, int destOffset,
			int length) throws CorruptDataException, MemoryAccessException;
	
	/**
	 * Returns the class of this object as a class proxy, from which name, superclass, interfaces,
	 * fields and methods are reached. Throws CorruptDataException when the class cannot be read.
	 * Arrays also return a class, whose isArray is true and whose getComponentType gives the
	 * element type.
	 */
	public JavaClassProxy getJavaClass() throws CorruptDataException;
	
	/** 
	 * @return an iterator over section names
	 */
	public Iterator getSections();
		
	/**
	@return true if the object is an array
   @throws CorruptDataException if the object was corrupt
	*/
	public boolean isArray() throws CorruptDataException;
	
	
	/** @return  hashCode value - objects must be distinguishable even though the
	implementation may lead to duplication of this proxy
	*/
	public int hashCode();
	
	/** Clients may safely compare <i>this</i> with some unknown object by
	comparing their <TT>equals</TT> attribute
	@param object object claimed to represent the same object
	@return true if both represent the same object */
	public boolean equals(Object object);
	
}
