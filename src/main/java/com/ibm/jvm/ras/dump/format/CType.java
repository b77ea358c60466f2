package com.ibm.jvm.ras.dump.format;

import com.ibm.dtfj.sov.nativeXML.AllCtypes;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The C types of the current dump, registered by CTypeFile from a JVMSYMS file. AllCtypes parses
 * the stabs; each CType is a view of one AllCtypes type with the fields CTypeObject reads.
 * Base types: 1 primitive, 2 struct, 3 union, 4 enum, 5 pointer, 6 array, 7 function, 8 alias,
 * negative = built-in.
 */
public class CType
{
	static AllCtypes all = new AllCtypes();
	/** the types in the order they were registered, for find(int) */
	static Vector list = new Vector();
	static Hashtable byName = new Hashtable();
	/** AllCtypes.CType to its view */
	static HashMap views = new HashMap();
	/** set by create: a later record may fill in a type that earlier ones referred to */
	static boolean stale = false;

	AllCtypes.CType t;
	public int typeNum;
	public int baseType;
	public int numFields;
	public String name;
	public CType derefType;
	public ArrayInfo arrayInfo;

	public static class ArrayInfo
	{
		public CType type;
	}

	public static void deleteAll()
	{
		all = new AllCtypes();
		list = new Vector();
		byName = new Hashtable();
		views = new HashMap();
	}

	public static CType create(int typeNum, int baseType, int size, String name, String stabDef)
	{
		CType c = view(all.create(typeNum, baseType, size, name, stabDef));
		list.add(c);
		// the first type registered under a name keeps it
		if (name != null && name.length() > 0 && !byName.containsKey(name)) {
			byName.put(name, c);
		}
		stale = true;
		return c;
	}

	public static CType find(String name)
	{
		update();
		return (CType)byName.get(name);
	}

	/**
	 * @return the i-th type registered, 0 <= i < listSize()
	 */
	public static CType find(int i)
	{
		update();
		return (CType)list.elementAt(i);
	}

	public static int listSize()
	{
		return list.size();
	}

	/**
	 * @return the byte offset of field in type, or dflt when either is unknown
	 */
	public static int offsetof(String type, String field, int dflt)
	{
		CType c = find(type);
		int offset = (c == null) ? -1 : c.getType().getFieldOffset(field);
		return (offset == -1) ? dflt : offset;
	}

	static CType view(AllCtypes.CType t)
	{
		if (t == null) {
			return null;
		}
		CType c = (CType)views.get(t);
		if (c == null) {
			c = new CType();
			c.t = t;
			views.put(t, c);
			c.copy();
		}
		return c;
	}

	private static void update()
	{
		if (stale) {
			stale = false;
			Object[] known = views.values().toArray();
			for (int i = 0; i < known.length; i++) {
				((CType)known[i]).copy();
			}
		}
	}

	private void copy()
	{
		typeNum = t.typeNum;
		baseType = t.baseType;
		numFields = t.numFields;
		name = t.name;
		derefType = view(t.derefType);
		if (t.arrayInfo != null) {
			arrayInfo = new ArrayInfo();
			arrayInfo.type = view(t.arrayInfo.type);
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the type at the end of any alias chain
	 */
	public CType getType()
	{
		CType c = view(t.unAlias());
		return (c == null) ? this : c;
	}

	public int getSize()
	{
		CType real = getType();
		return (t.size == 0 && real != this) ? real.getSize() : t.size;
	}

	private AllCtypes.FieldInfo field(String fieldName)
	{
		return (t.fields == null) ? null : (AllCtypes.FieldInfo)t.fields.get(fieldName);
	}

	public String getFieldName(int i)
	{
		return t.fieldNames[i];
	}

	public CType getFieldType(int i)
	{
		return getFieldType(t.fieldNames[i]);
	}

	public CType getFieldType(String fieldName)
	{
		AllCtypes.FieldInfo f = field(fieldName);
		return (f == null) ? null : view(f.type);
	}

	public int getFieldOffset(int i)
	{
		return getFieldOffset(t.fieldNames[i]);
	}

	/**
	 * @return the byte offset of the field, -1 if there is none of that name
	 */
	public int getFieldOffset(String fieldName)
	{
		AllCtypes.FieldInfo f = field(fieldName);
		return (f == null) ? -1 : f.offset;
	}

	public int getFieldSize(int i)
	{
		return field(t.fieldNames[i]).size;
	}
}
