/*
 * Reads values from a dump file, either at the current file position or at a virtual address that
 * the Mapper turns into a file offset. Numeric reads take a given number of bytes and let the
 * WordType turn them into a long, and pointer-sized reads use wordLength.size. Every method moves
 * the one shared file position. The methods that take an address seek first and leave the position
 * after the data, while readStringPtr restores the position it started from.
 */
package com.ibm.dtfj.sov.utils;

import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.jvm.ras.dump.format.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DumpReader
{
	RandomAccessFile core;
	public WordType endType;
	public WordLength wordLength;
	Mapper mapper;

	public DumpReader(RandomAccessFile dump, WordType endianess, WordLength wl, Mapper mapper)
	{
		core = dump;
		endType = endianess;
		wordLength = wl;
		this.mapper = mapper;
	}

	public void read(byte buf[]) throws IOException
	{
		core.readFully(buf);
	}

	public void read(byte buf[], int off, int len) throws IOException
	{
		core.read(buf, off, len);
	}

	/**
	 * readByte, readShort, readInt and readLong are this method with 1, 2, 4 and 8 bytes; the long
	 * is whatever endType.toLong builds from them.
	 */
	public long readBytes(int num) throws IOException
	{
		byte[] b = new byte[num];
		core.read(b);
		return endType.toLong(b);
	}

	public byte[] readBytes(long address, long number) throws IOException
	{
		// number is narrowed to int, so it must fit an array length; the address is translated by
		// setAddress before reading.
		byte[] b = new byte[(int)number];
		setAddress(address);
		core.read(b);
		return b;
	}

	public byte[] readBytes(long number) throws IOException
	{
		byte[] b = new byte[(int)number];
		core.read(b);
		return b;
	}

	// Reads a pointer at the current position and returns the null-terminated
	// string (at most 512 bytes) it points to, restoring the file position.
	public String readStringPtr() throws IOException
	{
		long pos = readAddress();
		long filepos = core.getFilePointer();
		Trace.writeToTrace("Ptr = " + Long.toHexString(pos) + " filepos = " + Long.toHexString(filepos));
		setAddress(pos);
		int i = 0;
		byte[] b = new byte[512];
		while (i < 512)
		{
			b[i] = core.readByte();
			if (0 == b[i])
				break;
			++i;
		}

		Trace.writeToTrace("String = " + new String(b, 0, i));
		setPos(filepos);
		return new String(b, 0, i);
	}

	public String readString() throws IOException
	{
		// Scans to the first zero byte to count the length, then seeks back and reads that many
		// bytes, leaving the position on the terminator; a zero first byte gives an empty string.
		long p = getPos();
		int i = 0;
		int maxInt = Integer.MAX_VALUE;
		while (i < maxInt)
		{
			if (0 == core.readByte())
				break;
			++i;

		}
		setPos(p);
		byte[] b = new byte[i];
		core.readFully(b);

		return new String(b, 0, i);
	}

	public String readString(long address) throws IOException
	{
		setAddress(address);
		return readString();
	}

	public char[] readCharArray() throws IOException
	{
		Trace.writeToTrace("DumpReader.readCharArray at " + getPos());
		// Layout is a word of length, the lock word, then length two-byte chars (an array's
		// header as JavaObjectProxyImpl reads it).
		int length = (int)readAddress();

		Trace.writeToTrace("DumpReader.readCharArray - length is " + length);

		readAddress(); // skip the lock word

		// Rejects lengths that cannot fit the rest of the file as 2-byte chars before allocating,
		// e.g. 100 bytes left allows at most 50.
		if (length < 0 || length > (core.length() - getPos()) / 2)
		{
			throw new IOException("Invalid char array length " + length + " at offset " + getPos());
		}

		char[] ret = new char[length];
		for (int i = 0; i < length; i++)
		{
			Trace.writeToTrace("DumpReader.readCharArray - reading at address 0x" + Long.toHexString(getAddress(getPos())));
			ret[i] = readChar();
			Trace.writeToTrace("DumpReader.readCharArray - char[" + i + "] is '" + ret[i] + "'");
		}
		return ret;
	}

	/**
	 * Reads a two byte char, so that unicode can be read.
	 */
	public char readChar() throws IOException
	{
		// The two bytes pass through endType like any other number and are then narrowed to a
		// char.
		return (char)readBytes(2);
	}

	public String readString(int len) throws IOException
	{
		// Reads exactly len bytes with no terminator handling, decoded with the default charset.
		byte[] b = new byte[len];
		core.read(b);
		return new String(b);
	}

	public long readByte() throws IOException
	{
		return readBytes(1);
	}

	public long readShort() throws IOException
	{
		return readBytes(2);
	}

	public long readInt() throws IOException
	{
		return readBytes(4);
	}

	public long readLong() throws IOException
	{
		return readBytes(8);
	}

	public long getPos() throws IOException
	{
		return core.getFilePointer();
	}

	public void setPos(long pos) throws IOException
	{
		Trace.writeToTrace("DumpReader.setPos(): Seeking to " + pos);
		core.seek(pos);
	}

	public void setAddress(long address) throws IOException
	{
		long offset = mapper.getOffset(address);
		Trace.writeToTrace("DumpReader.setAddress(): address is 0x" + Long.toHexString(address) + " offset is " + offset);
		setPos(offset);
	}

	public long getAddress(long offset)
	{
		// Callers get -1 when the mapper throws, after the stack trace is printed.
		try
		{
			return mapper.getAddress(offset);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}

	}

	public long readAddressOffset() throws IOException
	{
		// Unlike readAddress, a 4-byte word is sign-extended: 0xFFFFFFF0 becomes -16 here but
		// 4294967280 from readAddress.
		long offset = readBytes(wordLength.size);
		// sign-extend 32-bit offsets
		if (4 == wordLength.size)
		{
			int i = (int)offset;
			Trace.writeToTrace("Offset is l:" + offset + " i:" + i);
			offset = i;
			Trace.writeToTrace("Offset is l:" + offset);
		}
		return offset;
	}

	public long readAddress() throws IOException
	{

		return readBytes(wordLength.size);

	}

	public long readByte(long address) throws IOException
	{
		setAddress(address);
		return readByte();
	}

	public long readInt(long address) throws IOException
	{
		setAddress(address);
		return readInt();
	}

	public long readLong(long address) throws IOException
	{
		setAddress(address);
		return readLong();
	}

	/**
	 * Reads two bytes at the translated address, exactly as readShort does after setAddress.
	 */
	public long Short(long address) throws IOException
	{
		setAddress(address);
		return readShort();
	}

	/**
	 * The same as readAddress after a seek to the translated address, with no sign extension.
	 */
	public long readPointer(long address) throws IOException
	{
		setAddress(address);
		return readBytes(wordLength.size);
	}

	/**
	 * We have been passed the address of a character array
	 * @param address
	 * @return the characters of the array
	 * @throws IOException
	 */
	public char[] readCharArray(long address) throws IOException
	{
		setAddress(address);
		return readCharArray();
	}

}
