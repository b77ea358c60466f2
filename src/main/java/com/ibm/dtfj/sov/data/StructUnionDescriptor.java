package com.ibm.dtfj.sov.data;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * A member of type "Structure" or "Union" that holds its own members. Their offsets are
 * relative to this member.
 */
public class StructUnionDescriptor extends DescriptorMember {

	Hashtable members = new Hashtable();

	public StructUnionDescriptor(String name, String element) throws SAXException {
		super(name, element);
	}

	public void add(DescriptorMember member) {
		members.put(member.getName(), member);
	}

	public DescriptorMember getMember(String name) {
		return (DescriptorMember)members.get(name);
	}
}
