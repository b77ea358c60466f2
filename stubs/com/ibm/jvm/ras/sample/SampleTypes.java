package com.ibm.jvm.ras.sample;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the JVM build's C type description: a JVMSYMS file (ASCII, big endian) of the
 * types the sample process uses, zipped as the jvmdcf entry a JVM puts in its dumps.
 */
public class SampleTypes
{
	/** records of {typeNum, baseType, size}, with their names and stab definitions */
	Vector records = new Vector();
	Vector names = new Vector();
	Vector stabs = new Vector();

	/**
	 * @param stab the stab definition; "" for a built-in type
	 */
	public void add(int typeNum, int baseType, int size, String name, String stab)
	{
		records.add(new int[] { typeNum, baseType, size });
		names.add(name);
		stabs.add(stab);
	}

	/**
	 * @return header (36 bytes), 20-byte records, then the string table
	 */
	public byte[] jvmsyms() throws IOException
	{
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		strings.write(0); // offset 0 means no string
		int[][] offsets = new int[records.size()][2];
		for (int i = 0; i < records.size(); i++) {
			offsets[i][0] = addString(strings, (String)names.elementAt(i));
			offsets[i][1] = addString(strings, (String)stabs.elementAt(i));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("JVMSYMS\0");
		out.writeInt(0);
		out.writeInt(0); // ASCII
		out.writeInt(records.size());
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(36 + 20 * records.size());
		out.writeInt(strings.size());
		for (int i = 0; i < records.size(); i++) {
			int[] r = (int[])records.elementAt(i);
			out.writeInt(r[0]);
			out.writeInt(r[1]);
			out.writeInt(r[2]);
			out.writeInt(offsets[i][0]);
			out.writeInt(offsets[i][1]);
		}
		strings.writeTo(out);
		return bytes.toByteArray();
	}

	private static int addString(ByteArrayOutputStream strings, String s)
	{
		if (s.length() == 0) {
			return 0;
		}
		int offset = strings.size();
		strings.write(s.getBytes(), 0, s.length());
		strings.write(0);
		return offset;
	}

	public byte[] zip() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("jvmdcf"));
		zip.write(jvmsyms());
		zip.close();
		return bytes.toByteArray();
	}

	/** type names to numbers: int, char, long, short, *T and the structs laid out by struct */
	Hashtable nums = new Hashtable();
	/** struct name to {field offsets, field types, size} */
	Hashtable layouts = new Hashtable();
	int nextNum = 100;

	public int num(String t)
	{
		Integer n = (Integer)nums.get(t);
		if (n == null) {
			n = Integer.valueOf(nextNum++);
			nums.put(t, n);
			if (t.startsWith("*")) {
				add(n.intValue(), 5, 8, "", "*" + num(t.substring(1)));
			}
		}
		return n.intValue();
	}

	public int size(String t)
	{
		if (t.startsWith("*")) {
			return 8;
		}
		Object[] l = (Object[])layouts.get(t);
		return (l != null) ? ((Integer)l[2]).intValue()
			: t.equals("char") ? 1 : t.equals("short") ? 2 : t.equals("int") ? 4 : 8;
	}

	/**
	 * Lays out a struct, each field aligned to its size (at most 8).
	 * @param fields "name:type ..." where type is int, char, long, short, *T or a struct laid out before
	 */
	public void struct(String name, String fields)
	{
		Hashtable offsets = new Hashtable();
		Hashtable types = new Hashtable();
		StringBuffer stab = new StringBuffer();
		int offset = 0;
		for (StringTokenizer st = new StringTokenizer(fields); st.hasMoreTokens();) {
			String f = st.nextToken();
			String fname = f.substring(0, f.indexOf(':'));
			String ftype = f.substring(f.indexOf(':') + 1);
			int fsize = size(ftype);
			int align = Math.min(fsize, 8);
			offset = (offset + align - 1) / align * align;
			offsets.put(fname, Integer.valueOf(offset));
			types.put(fname, ftype);
			stab.append(fname).append(':').append(num(ftype)).append(',').append(offset * 8).append(',').append(fsize * 8).append(';');
			offset += fsize;
		}
		offset = (offset + 7) / 8 * 8;
		layouts.put(name, new Object[] { offsets, types, Integer.valueOf(offset) });
		add(num(name), 2, offset, name, "s" + offset + stab + ";");
	}

	/**
	 * @param path field names joined by dots, e.g. facade.st.dataP
	 * @return {offset, size} of the field in the struct
	 */
	public int[] field(String type, String path)
	{
		int offset = 0;
		for (StringTokenizer st = new StringTokenizer(path, "."); st.hasMoreTokens();) {
			Object[] l = (Object[])layouts.get(type);
			String f = st.nextToken();
			offset += ((Integer)((Hashtable)l[0]).get(f)).intValue();
			type = (String)((Hashtable)l[1]).get(f);
		}
		return new int[] { offset, size(type) };
	}
}
