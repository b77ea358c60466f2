/*
 * Describes one element of a template XML type. The element's tag sets its byte length, the caller
 * supplies its offset, and its lowercased name attribute is its lookup key. TemplateType builds
 * these in document order and adds each length() to the next offset, so a wrong length shifts
 * every later field.
 */
package com.ibm.zebedee.template;

import org.w3c.dom.Element;

/**
 * The class describing the field type, used to construct a TemplateType.
 */
public class TemplateFieldType
{
	private int fieldType;
	static int ARRAY_FIELD = 1; 
	private MachineContext context;
	private Element element;
	private int offset;
	private String desc;
	
	TemplateFieldType(MachineContext context, Element element, int offset)
	        
	{
		this.context = context;
		this.element = element;
		this.offset = offset;
		// For example, an int that follows a byte gets offset 1, so an expectoffset of 4 on it
		// raises an Error here.
		if (element.hasAttribute("expectoffset"))
		{
			int expectoffset = intValue(element.getAttribute("expectoffset"));
			if (offset != expectoffset)
			{
				throw new Error("expected offset "+expectoffset+" but found "+offset);
			}
		}
	}
	
	int length()
	{
		if (element.getTagName().equals("array")) 
		{
			// An array of type int with length 3 gives 4 * 3 = 12 bytes.
			return getElementLength() * getLengthAttribute();
		}
		else if (element.getTagName().equals("ptr"))
		{
			String type = element.getAttribute("type");
			if (type.equals("void"))
			{
				// The pointer size comes from the MachineContext, so layouts can differ between
				// environments.
				return context.getPointerSize();
			}
			throw new Error("unknown ptr type "+type+" in element "+element);
		}
		else if (element.getTagName().equals("long"))
		{
			return 8;
		}
		else if (element.getTagName().equals("int"))
		{
			if (element.hasAttribute("length"))
			{
				throw new Error("tbc "+element);
			}
			else
			{
				return 4;
			}
		}
		else if (element.getTagName().equals("byte"))
		{
			return 1;
		}
		else if (element.getTagName().equals("short"))
		{
			return 2;
		}
		else
		{
			throw new Error("tbc "+element);
		}
	}
	
	int offset()
	{
		return offset;
	}
	
	private int intValue(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{
			throw new Error("expected number: "+s);
		}
	}
	
	private int getElementLength()
 	{
		String type = element.getAttribute("type");
		if (type.equals("byte"))
		{
			return 1;
		}
		else if (type.equals("int"))
		{
			return 4;
		}
		else if (type.equals("void"))
		{
			return context.getPointerSize();
		}
		throw new Error("unknown type "+type+" in element "+element);
	}

	private int getLengthAttribute()
	{
		return intValue(element.getAttribute("length"));
	}
	
	String name()
	{
		// TemplateType.getFieldType also lowercases its argument, so field lookups ignore case.
		return element.getAttribute("name").toLowerCase();
	}
}
