package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * A field of one Java object, with its value in that object.
 */
public interface ObjectFieldProxy {

	public String getName();

	public Object getValue() throws MemoryAccessException, CorruptDataException;

	public String getValueAsString() throws CorruptDataException, MemoryAccessException;
}
