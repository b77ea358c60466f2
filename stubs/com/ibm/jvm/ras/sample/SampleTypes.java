package com.ibm.jvm.ras.sample;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
}
