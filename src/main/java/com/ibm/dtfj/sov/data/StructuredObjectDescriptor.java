package com.ibm.dtfj.sov.data;

/**
 * The layout of a structure type: its name, size and members.
 */
public interface StructuredObjectDescriptor {

	public String getName();

	public int getByteSize();

	/** @return the member of that name, null if there is none */
	public DescriptorMember getMember(String name);
}
