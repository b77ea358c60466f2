package com.ibm.dtfj.sov.data;

import org.xml.sax.SAXException;

/**
 * One member of a structure as the structure XML describes it: its name, its type, the number
 * of pointers to follow to reach that type, and its offset and size in bytes.
 */
public class DescriptorMember {

	private String name;
	private String type;
	private int indirection = 0;
	private int byteOffset = 0;
	private int byteSize = 0;

	public DescriptorMember() {
	}

	/**
	 * @param name the member name
	 * @param element the XML element it was read from
	 * @throws SAXException if the element has no name
	 */
	public DescriptorMember(String name, String element) throws SAXException {
		if (name == null) {
			throw new SAXException("<" + element + "> without a name");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** @return the type name: a structure name, a primitive such as "int", or "Structure"/"Union" */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndirection() {
		return indirection;
	}

	public void setIndirection(int indirection) {
		this.indirection = indirection;
	}

	public int getByteOffset() {
		return byteOffset;
	}

	public void setByteOffset(int byteOffset) {
		this.byteOffset = byteOffset;
	}

	public int getByteSize() {
		return byteSize;
	}

	public void setByteSize(int byteSize) {
		this.byteSize = byteSize;
	}
}
