package com.ibm.jvm.ras.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The 32-byte header of every SDFF section: length (of the whole section), type, eyecatcher and
 * version.
 */
public class SdffStd
{
	static final String[] eyes = { SdffConstants.SEGMENT_Eye_SdffHead, SdffConstants.SEGMENT_Eye_SdffPrth,
		SdffConstants.SEGMENT_Eye_SdffMmem, SdffConstants.SEGMENT_Eye_SdffMem, SdffConstants.SEGMENT_Eye_SdffRas };

	public long sectionLen;
	public long sectionType;
	public byte[] sectionEye = new byte[8];
	public long sectionVer;

	public static long getSize()
	{
		return 32;
	}

	/**
	 * @param type one of the SEGMENT_ section types, 0 to 4
	 */
	public SdffStd(long type, long version)
	{
		sectionType = type;
		sectionEye = eyes[(int)type].getBytes();
		sectionVer = version;
	}

	/**
	 * Reads the header at offset.
	 */
	public SdffStd(RandomAccessFile raf, long offset) throws IOException
	{
		raf.seek(offset);
		sectionLen = raf.readLong();
		sectionType = raf.readLong();
		raf.readFully(sectionEye);
		sectionVer = raf.readLong();
	}

	/**
	 * True when the eyecatcher is the one of the section type.
	 */
	public boolean checkMatch()
	{
		return sectionType >= 0 && sectionType < eyes.length && new String(sectionEye).equals(eyes[(int)sectionType]);
	}

	/**
	 * Writes the header with length 0; Sdff.printLength sets it once the section is written.
	 */
	public void printSdff(Sdff o) throws IOException
	{
		o.writeLong(0L);
		o.writeLong(sectionType);
		o.write(sectionEye);
		o.writeLong(sectionVer);
	}
}
