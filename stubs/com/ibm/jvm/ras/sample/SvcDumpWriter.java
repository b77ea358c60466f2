package com.ibm.jvm.ras.sample;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Stands in for the z/OS system that writes SVC dumps: it writes the pages of address spaces,
 * with their TCB addresses, a title, a creation time and the JVM's anchors, into the svcdump
 * container that com.ibm.zebedee.dumpreader.Dump reads (README.md, "File layouts").
 */
public class SvcDumpWriter
{
	static class Space
	{
		int asid;
		int[] tcbs;
		Map pages;
	}

	String title;
	long tod;
	int jvmRas, typedefs, typedefsLen;
	Vector spaces = new Vector();

	/**
	 * @param tod creation time as an S/390 TOD clock value
	 * @param jvmRas address of the jvm_ras_t in the first address space
	 * @param typedefs address of the typedefs zip in the first address space
	 */
	public SvcDumpWriter(String title, long tod, int jvmRas, int typedefs, int typedefsLen)
	{
		this.title = title;
		this.tod = tod;
		this.jvmRas = jvmRas;
		this.typedefs = typedefs;
		this.typedefsLen = typedefsLen;
	}

	/**
	 * @param pages page address (Integer, a multiple of 4096) -> its 4096 bytes (byte[])
	 */
	public void addAddressSpace(int asid, int[] tcbs, Map pages)
	{
		Space s = new Space();
		s.asid = asid;
		s.tcbs = tcbs;
		s.pages = pages;
		spaces.add(s);
	}

	public void write(String path) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		try
		{
			out.writeBytes("SVCDUMP1");
			out.writeInt(spaces.size());
			out.writeLong(tod);
			out.writeInt(jvmRas);
			out.writeInt(typedefs);
			out.writeInt(typedefsLen);
			out.write(String.format("%-100.100s", title).getBytes("Cp1047"));
			for (int i = 0; i < spaces.size(); i++)
			{
				Space s = (Space) spaces.get(i);
				out.writeInt(s.asid);
				out.writeInt(s.tcbs.length);
				out.writeInt(s.pages.size());
				for (int j = 0; j < s.tcbs.length; j++)
				{
					out.writeInt(s.tcbs[j]);
				}
				for (Iterator it = s.pages.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry e = (Map.Entry) it.next();
					out.writeInt(((Integer) e.getKey()).intValue());
					out.write((byte[]) e.getValue());
				}
			}
		}
		finally
		{
			out.close();
		}
	}
}
