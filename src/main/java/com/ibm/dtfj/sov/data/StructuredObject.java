package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;

/**
 * A structure of a known type at an address in an address space.
 */
public interface StructuredObject {

	public StructuredObjectDescriptor getDescriptor();

	public long getAddress();

	public void setAddress(long address);

	public long getMemberAddress(String mapto) throws CorruptDataException;

	public StructuredDataLocator getReader();
}
