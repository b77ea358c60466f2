package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

/**
 * Reads values from memory through a mapto selector: entries separated by <code>.</code>,
 * alternatives by <code>|</code>, with <code>(Type)</code> and <code>(Type*)</code> casts,
 * <code>(Type)method()</code> calls on the owner and <code>"123"</code> constants.
 */
public interface StructuredDataLocator {

	public Long getLong(String mapto) throws CorruptDataException, MemoryAccessException;

	public Integer getInteger(String mapto) throws CorruptDataException, MemoryAccessException;

	public Short getShort(String mapto) throws CorruptDataException, MemoryAccessException;

	public String getString(String mapto) throws CorruptDataException, MemoryAccessException;

	public long getlong(String mapto) throws CorruptDataException, MemoryAccessException;

	public int getint(String mapto) throws CorruptDataException, MemoryAccessException;

	public short getshort(String mapto) throws CorruptDataException, MemoryAccessException;

	/** @return the pointer stored at address, 0 if it cannot be read */
	public Long getPointerAt(long address);
}
