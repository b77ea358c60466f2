package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Reads the elements of a Java array one at a time.
 */
public interface ArrayAccessor {

	/** @return the element, boxed: Long for references and integral types, Double, Character or Boolean */
	public Object getElement(int index) throws MemoryAccessException;
}
