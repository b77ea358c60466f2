package com.ibm.zebedee.template;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * Converts a PL/X DCL listing into the template XML that TemplateType reads,
 * written to standard output.
 * <p>
 * Usage: Plx2Xml &lt;listing&gt;
 * <p>
 * The level 1 line names the type. Each line at toplevel becomes one field,
 * placed after the one before it and moved on to its BDY boundary; the gap
 * is written as a byte array. Deeper lines only give their parent its length.
 */
public class Plx2Xml
{
	/**
	 * The level of the fields of the type.
	 */
	static int toplevel = 2;

	public static void main(String[] args) throws Exception
	{
		LineNumberReader reader = new LineNumberReader(new FileReader(args[0]));
		ArrayList fields = new ArrayList();
		Type root = null;
		Type current = null;
		int offset = 0;
		String line;
		while ((line = reader.readLine()) != null)
		{
			Type type;
			try
			{
				type = new Type(line, reader);
			}
			catch (ConstantFound e)
			{
				continue;
			}
			catch (NoLevelFound e)
			{
				continue;
			}
			if (root == null)
			{
				root = current = type;
				continue;
			}
			// nest under the nearest line of a lower level
			while (current.level() >= type.level())
			{
				current = current.parent();
			}
			current.addChild(type);
			current = type;
			if (type.level() == toplevel)
			{
				// the field before is complete now, so its end is known
				if (!fields.isEmpty())
				{
					Type last = (Type)fields.get(fields.size()-1);
					offset = last.offset() + last.length();
				}
				type.setOffset(offset);
				if (type.boundary != null)
				{
					type.processBoundary(type.boundary);
				}
				fields.add(type);
			}
			if (type.lastType())
			{
				break;
			}
		}
		reader.close();

		System.out.println("<?xml version=\"1.0\"?>");
		System.out.println("<!DOCTYPE type SYSTEM \"file://template.dtd\">");
		System.out.println("<type name=\""+root.name()+"\">");
		int end = 0;
		for (int i=0; i<fields.size(); i++)
		{
			Type field = (Type)fields.get(i);
			if (field.offset() > end)
			{
				System.out.println("\t<array name=\"none\" type=\"byte\" length=\""+(field.offset()-end)+"\" expectoffset=\""+end+"\"/>");
			}
			String comment = field.comment().equals("null") ? "" : " comment=\""+field.comment()+"\"";
			System.out.println("\t<"+element(field)+" name=\""+field.name()+"\" expectoffset=\""+field.offset()+"\""+comment+"/>");
			end = field.offset() + field.length();
		}
		System.out.println("</type>");
	}

	/**
	 * The element name, and type and length where it needs them. FIXED and
	 * bit groups take their width; CHAR and other widths are byte arrays.
	 */
	private static String element(Type field)
	{
		if (field.type().equals("PTR"))
		{
			return field.isArray() ? "array type=\"void\" length=\""+field.arrayLength()+"\"" : "ptr type=\"void\"";
		}
		if (field.isArray())
		{
			if (field.type().equals("FIXED") && field.elementLength() == 4)
			{
				return "array type=\"int\" length=\""+field.arrayLength()+"\"";
			}
		}
		else if (!field.type().equals("CHAR"))
		{
			switch (field.length())
			{
				case 1: return "byte";
				case 2: return "short";
				case 4: return "int";
				case 8: return "long";
			}
		}
		return "array type=\"byte\" length=\""+field.length()+"\"";
	}
}
