package com.ibm.dtfj.sov.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Computes the CRC-32 of a file's leading bytes.
 */
public class FileCRC32
{

	CRC32 checkSum = new CRC32();

	/**
	 * <code>main</code> print to stdout the crc32 of the list of filenames
	 *
	 * @exception IOException if an error occurs
	 */
	public static void main(String args[]) throws IOException
	{
		int i = 0;
		for (i = 0; i < args.length; i++)
		{
			System.out.println(args[i] + " " + new FileCRC32(new java.io.File(args[i])).getValue());

		}
	}

	/**
	 * Create an instance of this class to read a file in to a CRC32 object.
	 *
	 * @param f the file to be read
	 * @exception IOException if an error occurs
	 */

	public FileCRC32(File f) throws IOException
	{
		// Uses the whole file length, so every byte is checksummed.
		this(f, f.length());
	}

	/**
	 * Create an instance of this class to read a file in to a CRC32 object.
	 *
	 * @param f the file to be read
	 * @param offSet the number of leading bytes to be read
	 * @exception IOException if an error occurs
	 */

	public FileCRC32(File f, long offSet) throws IOException
	{
		CheckedInputStream in = null;
		try
		{
			in = new CheckedInputStream(new FileInputStream(f), checkSum);
			// CheckedInputStream reads the skipped bytes and adds them to the checksum; at end of
			// file fewer than offSet bytes are covered.
			in.skip(offSet);
			in.close();
		}

		catch (IOException ioe)
		{
			// can't read file bailout
			if (null != in)
				in.close();
			// The stream is closed before the error is passed on.
			throw ioe;
		}
	}

	/**
	 * Return the value of the crc32
	 *
	 * @return the crc32 value
	 */

	public long getValue()
	{
		return checkSum.getValue();
	}

}
