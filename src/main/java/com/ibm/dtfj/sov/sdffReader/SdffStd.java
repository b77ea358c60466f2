/*
 * Holds the fixed 32-byte standard header of an SDFF section: a length, a type, an 8-byte
 * eye-catcher and a version. The header is either decoded from a buffer, in that order, or built
 * from a type index whose eye-catcher comes from a five-entry name table. checkMatch then tells
 * whether the eye-catcher and the type number agree.
 */
package com.ibm.dtfj.sov.sdffReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SdffStd
{

	public long sectionType;
	public long sectionLen;
	public byte[] sectionEye = new byte[8];
	public long sectionVer;

	/**
	 * 32 is three 8-byte longs plus the 8-byte eye-catcher, the amount the buffer constructor
	 * consumes.
	 */
	public static long getSize()
	{
		return 32;
	}

	public SdffStd(long type, long ver)
	{
		// The table is indexed by type, so type must be 0 to 4; any other value throws
		// ArrayIndexOutOfBoundsException, and sectionLen stays 0 here.
		final String[] names = { SdffConstants.SEGMENT_Eye_SdffHead, SdffConstants.SEGMENT_Eye_SdffPrth, SdffConstants.SEGMENT_Eye_SdffMmem, SdffConstants.SEGMENT_Eye_SdffMem, SdffConstants.SEGMENT_Eye_SdffRas };

		this.sectionType = type;
		sectionEye = names[(int)type].getBytes();
		sectionVer = ver;

	}

	public SdffStd(byte[] buf) throws IOException
	{
		ByteArrayInputStream StdIn = new ByteArrayInputStream(buf);
		DataInputStream dataIn = new DataInputStream(StdIn);
		// DataInputStream reads big-endian, and length precedes type in the buffer; a buffer
		// shorter than 32 bytes ends in EOFException.
		sectionLen = dataIn.readLong();
		sectionType = dataIn.readLong();
		dataIn.readFully(sectionEye);
		sectionVer = dataIn.readLong();
	}

	public boolean checkMatch()
	{
		boolean same = true;
		// All 8 eye-catcher bytes are decoded with the default charset, so trailing bytes take
		// part in the equals tests; an unknown eye-catcher gives false.
		String test = new String(sectionEye);
		if (true == test.equals(SdffConstants.SEGMENT_Eye_SdffHead))
		{
			if ((int)sectionType != SdffConstants.SEGMENT_SdffHead)
			{
				same = false;
			}
		}
		else if (true == test.equals(SdffConstants.SEGMENT_Eye_SdffPrth))
		{
			if ((int)sectionType != SdffConstants.SEGMENT_Sdffprth)
			{
				same = false;
			}
		}
		else if (true == test.equals(SdffConstants.SEGMENT_Eye_SdffMmem))
		{
			if ((int)sectionType != SdffConstants.SEGMENT_Sdffmmap)
			{
				same = false;
			}
		}
		else if (true == test.equals(SdffConstants.SEGMENT_Eye_SdffMem))
		{
			if ((int)sectionType != SdffConstants.SEGMENT_Sdffmem)
			{
				same = false;
			}
		}
		else if (true == test.equals(SdffConstants.SEGMENT_Eye_SdffRas))
		{
			if ((int)sectionType != SdffConstants.SEGMENT_SdffRas)
			{
				same = false;
			}
		}
		else
		{
			// no match
			same = false;
		}
		return same;
	}

}
