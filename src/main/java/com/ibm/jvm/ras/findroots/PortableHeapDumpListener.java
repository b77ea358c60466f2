package com.ibm.jvm.ras.findroots;

/**
 * PortableHeapDumpListener is a listener for the major event types in a Portable Heap Dump.
 */
public interface PortableHeapDumpListener {

	/**
	 * This method is invoked when an object is dumped.
	 *
	 * @param objectAddress the VA of the object.
	 * @param classAddress the class's VA.
	 * @param flags object flags
	 * @param size the size, in bytes, of this object.
	 * @param contents the list of objects referenced by this object.
	 */

	public void objectDump(long objectAddress, long classAddress, int flags, int size, long contents[]) throws Exception;

	/**
	 * This method is invoked when an object array is dumped.
	 *
	 * @param objectAddress the VA of the object array.
	 * @param classAddress the class's VA.
	 * @param flags the flags.
	 * @param size the size, in bytes, of this object.
	 * @param contents the list of objects referenced by this array.
	 * @param typeIndex the type index.
	 */

	public void objectArrayDump(long objectAddress, long classAddress, int flags, int size, long contents[], int typeIndex) throws Exception;

	// callback for an object array without a type index
	public void objectArrayDump( long objectAddress, long classAddress, int flags, int size, long[] contents ) throws Exception;
	
	/**
	 * This method is invoked when a Java class is dumped.
	 *
	 * @param objectAddress the VA of the class object.
	 * @param superClassAddress the VA of the super class.
	 * @param className the name of the class.
	 * @param size the size, in bytes, of this object.
	 * @param fieldOffsetSize the field offset size.
	 * @param fieldCount the field count.
	 * @param staticFields an array of static field values.
	 */

	public void classDump(long objectAddress, long superClassAddress, String className, int size, int fieldOffsetSize, int fieldCount, long staticFields[]) throws Exception;

	/**
	 * This method is invoked when a primitive array is dumped.
	 *
	 * @param objectAddress the VA of the primitive array.
	 * @param arrayType the primitive array type.
	 * @param length primitive array length.
	 * @param flags object flags
	 * @param size the size, in bytes, of this object.
	 */

	public void primitiveArrayDump(long objectAddress, int arrayType, int length, int flags, int size) throws Exception;

}
