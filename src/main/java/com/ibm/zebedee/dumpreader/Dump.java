package com.ibm.zebedee.dumpreader;

import com.ibm.zebedee.util.CharConversion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Reader of an svcdump file: the header and the directory of address spaces. The layout is
 * described in README.md under "File layouts".
 */
public class Dump
{
	static final String MAGIC = "SVCDUMP1";
	public static final int PAGE_SIZE = 4096;
	public static final int TITLE_LENGTH = 100;

	RandomAccessFile file;
	AddressSpace[] spaces;
	String title;
	long creationTod;
	long jvmRas, typedefs, typedefsLen;

	/**
	 * True if the file starts with the svcdump magic; an unreadable file gives false.
	 */
	public static boolean isValid(String path)
	{
		byte[] magic = new byte[MAGIC.length()];
		try (FileInputStream in = new FileInputStream(path))
		{
			return in.read(magic) == magic.length && MAGIC.equals(new String(magic, "ISO-8859-1"));
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public Dump(String path) throws IOException
	{
		if (!isValid(path))
		{
			throw new IOException(path + " is not an svcdump");
		}
		file = new RandomAccessFile(path, "r");
		try
		{
			file.seek(MAGIC.length());
			int n = file.readInt();
			creationTod = file.readLong();
			jvmRas = file.readInt() & 0xffffffffL;
			typedefs = file.readInt() & 0xffffffffL;
			typedefsLen = file.readInt() & 0xffffffffL;
			byte[] t = new byte[TITLE_LENGTH];
			file.readFully(t);
			title = CharConversion.getEbcdicString(t).trim();
			spaces = new AddressSpace[n];
			for (int i = 0; i < n; i++)
			{
				spaces[i] = new AddressSpace(file);
			}
		}
		catch (IOException | RuntimeException e)
		{
			try
			{
				file.close();
			}
			catch (IOException ce)
			{
				e.addSuppressed(ce);
			}
			throw e;
		}
	}

	public AddressSpace[] getAddressSpaces()
	{
		return spaces;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * The creation time in milliseconds since 1970.
	 */
	public long getCreationTime()
	{
		return mvsClockToDate(creationTod).getTime();
	}

	/**
	 * Converts an S/390 TOD clock value: bit 51 counts microseconds since 1900-01-01 00:00 UTC.
	 */
	public static Date mvsClockToDate(long tod)
	{
		return new Date((tod >>> 12) / 1000 - 2208988800000L);
	}

	/**
	 * Address of the jvm_ras_t, in the first address space.
	 */
	public long getJvmRas()
	{
		return jvmRas;
	}

	/**
	 * Address and length of the zip of C typedefs, in the first address space.
	 */
	public long getTypedefs()
	{
		return typedefs;
	}

	public long getTypedefsLen()
	{
		return typedefsLen;
	}
}
