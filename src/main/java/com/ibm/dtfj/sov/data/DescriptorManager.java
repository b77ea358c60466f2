package com.ibm.dtfj.sov.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads structure descriptors from the XML that nativeXML.Generator writes from the dump's C
 * types, and finds them by name. All instances share one table, so what one loads the static
 * getDescriptor finds.
 * <p>
 * A <code>&lt;DataObject name size&gt;</code> becomes a DataObjectDescriptor, and each
 * <code>&lt;Member name offset type size&gt;</code> in it a DescriptorMember. A member of type
 * "ReferenceTo" takes its ReferencedType with indirectionCount pointers; an "Array" member becomes
 * an ArrayDescriptor of its StructureType, UnionType or elementType; a "Structure" or "Union"
 * member holds its own members.
 */
public class DescriptorManager {

	/** structure name to DataObjectDescriptor */
	static Hashtable descriptors = new Hashtable();

	public DescriptorManager() {
	}

	/**
	 * @return the descriptor of the named structure, null if none was loaded
	 */
	public static DataObjectDescriptor getDescriptor(String name) {
		return (name == null) ? null : (DataObjectDescriptor)descriptors.get(name);
	}

	public void loadConfiguration(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				loadConfiguration(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.err.println("Unable to read structure definitions from " + file + ": " + e);
		}
	}

	public void loadConfiguration(InputStream in) {
		try {
			Loader loader = new Loader();
			SAXParserFactory.newInstance().newSAXParser().parse(in, loader);
			descriptors.putAll(loader.loaded);
		} catch (Exception e) {
			System.err.println("Unable to read structure definitions: " + e);
		}
	}

	/** Builds the descriptors; open holds the element being read at each level. */
	class Loader extends DefaultHandler {

		Stack open = new Stack();

		/** descriptors read so far, added to the shared table once the whole document is read */
		Hashtable loaded = new Hashtable();

		public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
			Object top = open.empty() ? null : open.peek();
			Object element = null;
			if (qName.equals("DataObject")) {
				String name = a.getValue("name");
				DataObjectDescriptor d = new DataObjectDescriptor(name, qName, toInt(a.getValue("size")));
				loaded.put(name, d);
				if (top instanceof ArrayDescriptor) {
					// the elements of this array member are of the nested type
					((DescriptorMember)top).setType(name);
				}
				element = d;
			} else if (qName.equals("Member")) {
				DescriptorMember m = newMember(a);
				if (top instanceof DataObjectDescriptor) {
					((DataObjectDescriptor)top).add(m);
				} else if (top instanceof StructUnionDescriptor) {
					((StructUnionDescriptor)top).add(m);
				}
				element = m;
			}
			open.push(element);
		}

		public void endElement(String uri, String localName, String qName) {
			open.pop();
		}

		private DescriptorMember newMember(Attributes a) throws SAXException {
			String name = a.getValue("name");
			String type = a.getValue("type");
			DescriptorMember m;
			if ("Array".equals(type)) {
				ArrayDescriptor array = new ArrayDescriptor();
				array.setName(name);
				array.setDimensions(toInt(a.getValue("dimensions")));
				array.setIndexFirst(toInt(a.getValue("indexFirst")));
				array.setIndexLast(toInt(a.getValue("indexLast")));
				type = a.getValue("elementType");
				if (a.getValue("StructureType") != null) {
					type = a.getValue("StructureType");
				} else if (a.getValue("UnionType") != null) {
					type = a.getValue("UnionType");
				}
				m = array;
			} else if ("Structure".equals(type) || "Union".equals(type)) {
				m = new StructUnionDescriptor(name, "Member");
			} else {
				m = new DescriptorMember(name, "Member");
			}
			if ("ReferenceTo".equals(type)) {
				type = a.getValue("ReferencedType");
				m.setIndirection(toInt(a.getValue("indirectionCount")));
			}
			m.setType(type);
			m.setByteOffset(toInt(a.getValue("offset")));
			m.setByteSize(toInt(a.getValue("size")));
			return m;
		}
	}

	/** @return the attribute's number, 0 when it is absent */
	static int toInt(String value) {
		return (value == null) ? 0 : Integer.parseInt(value.trim());
	}
}
