package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.java.Ras;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The RAS section of an SDFF file, as the dump viewer's SDFF reader reads it.
 */
class SDFFRas extends Ras
{
	long typedefs;
	long typedefsLen;
	com.ibm.jvm.ras.dump.sdff.SDFFRas section;

	SDFFRas(long offset, RandomAccessFile sdff) throws IOException
	{
		section = new com.ibm.jvm.ras.dump.sdff.SDFFRas(offset, sdff);
		jvmRas = section.jvmRas;
		typedefs = section.typedefs;
		typedefsLen = section.typedefsLen;
	}

	public String toString()
	{
		return section.toString();
	}
}
