package com.ibm.jvm.ras.dump.format;

/**
 * The memory of one address space in a dump and the processes running in it. A reader supplies
 * the byte reads, the word type and the lists; the typed reads are built on them.
 */
public abstract class DvAddressSpace
{
	public abstract String id();

	public abstract DvProcess[] getProcesses();

	public abstract DvMemRanges[] getMemRanges();

	public abstract int pointerSize();

	public abstract WordType wordType();

	/**
	 * Reads len bytes at addr. Fewer come back when the memory range holding addr ends first.
	 * @throws DvAddressException when addr is not in the dump
	 */
	public abstract byte[] readBytes(long addr, long len) throws DvAddressException;

	public DvAddress createAddress(long addr)
	{
		return new DvAddress(addr);
	}

	public byte[] readBytes(DvAddress addr, long len) throws DvAddressException
	{
		return readBytes(addr.getAddressAsLong(), len);
	}

	/**
	 * Reads len bytes in the dump's byte order, without sign extension.
	 */
	public long readNumeric(DvAddress addr, int len) throws DvAddressException
	{
		byte[] b = readBytes(addr, len);
		if (b.length < len) {
			throw new DvAddressException("Address 0x" + Long.toHexString(addr.getAddressAsLong() + b.length)
				+ " is not in the dump");
		}
		return wordType().toLong(b);
	}

	public byte readByte(DvAddress addr) throws DvAddressException
	{
		return (byte)readNumeric(addr, 1);
	}

	public short readShort(DvAddress addr) throws DvAddressException
	{
		return (short)readNumeric(addr, 2);
	}

	public int readInt(DvAddress addr) throws DvAddressException
	{
		return (int)readNumeric(addr, 4);
	}

	public long readLong(DvAddress addr) throws DvAddressException
	{
		return readNumeric(addr, 8);
	}

	public DvAddress readPointer(DvAddress addr) throws DvAddressException
	{
		return createAddress(readNumeric(addr, pointerSize()));
	}
}
