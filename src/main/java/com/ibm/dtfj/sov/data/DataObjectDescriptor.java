package com.ibm.dtfj.sov.data;

import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.SAXException;

/**
 * DataObjectDescriptor records the structure format for a particular Type.
 * This descriptor is used to provide a table of reference offsets to be used
 * with references to that Type.
 * 
 */
public class DataObjectDescriptor extends DescriptorMember implements StructuredObjectDescriptor {

	/**
	 * Zero representing no field to find element
	 */
	public static final int FIND_NONE      = 0;
	/**
	 * digit representing the Program field to find element
	 */
	public static final int FIND_PROGRAM   = 1;
	/**
	 * Two representing the Reference field to find element
	 */
	public static final int FIND_REFERENCE = 2;

	/**
	 * Member name to DescriptorMember. A Hashtable, so null keys and values are rejected.
	 */
	Hashtable members = new Hashtable();


	/**
	 * Creates a new DataObjectDescriptor, maintains a simple hashtable of members listed by name.
	 * @param name the name of this type for usage lookup
	 * @param element the element name to use
	 * @param byteSize the size of this object in bytes
	 * @throws SAXException if error occurred in superclass
	 */
	public DataObjectDescriptor(String name, String element, int byteSize) throws SAXException {
		super(name, element);
		setByteSize(byteSize);
	}


	/**
	 * Adds a new member to this current DataObjectDescriptor. This maps from a named member to its descriptor of its type, 
	 * offset and  size within this type 
	 * @param member the member to add to this descriptor's element list
	 */
	public void add(DescriptorMember member) {
		// A second member with the same name replaces the first.
		members.put(member.getName(), member);
	}


	/**
	 * Return the names of the members in this type, to resolve the member names to their descriptors, 
	 * call getMember(String name)
	 * 
	 * @return Iterator the iterator containing the member element names
	 */
	public Iterator getMemberNames() {
		// The names come in no defined order.
		return members.keySet().iterator();
	}

	/**
	 * Get a the member matching the selector. To access the member data, use the reader.
	 * 
	 * @param name the unique element name of the member to retrieve
	 * @return DescriptorMember the descriptor member recorded for this named element
	 */
	public DescriptorMember getMember(String name) {
		// Returns null when no member has this exact, case-sensitive name.
		return (DescriptorMember)members.get(name);
	}


}
