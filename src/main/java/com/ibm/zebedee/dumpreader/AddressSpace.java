package com.ibm.zebedee.dumpreader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * One address space of an svcdump: its ASID, TCB addresses and pages. Pages are read from the
 * file when first touched; the last page read is kept. All values are big-endian, at any
 * alignment, and a read may cross pages. Reading a byte that is not in the dump throws
 * IOException.
 */
public class AddressSpace
{
	RandomAccessFile file;
	int asid;
	long[] tcbs;
	/** page address (Long) -> offset of its bytes in the file (Long), ascending */
	TreeMap pages = new TreeMap();
	long cachedPage = -1;
	byte[] cache = new byte[Dump.PAGE_SIZE];

	/**
	 * Reads this space's entry of the directory at the file's position and leaves the position
	 * after it.
	 */
	AddressSpace(RandomAccessFile file) throws IOException
	{
		this.file = file;
		asid = file.readInt();
		int nTcbs = file.readInt();
		int nPages = file.readInt();
		tcbs = new long[nTcbs];
		for (int i = 0; i < nTcbs; i++)
		{
			tcbs[i] = file.readInt() & 0xffffffffL;
		}
		for (int i = 0; i < nPages; i++)
		{
			long page = file.readInt() & 0xffffffffL;
			pages.put(new Long(page), new Long(file.getFilePointer()));
			file.seek(file.getFilePointer() + Dump.PAGE_SIZE);
		}
	}

	public int getAsid()
	{
		return asid;
	}

	public long[] getTcbAddresses()
	{
		return tcbs;
	}

	/**
	 * The addresses of the pages in the dump, ascending.
	 */
	public long[] getPageAddresses()
	{
		long[] addresses = new long[pages.size()];
		Iterator it = pages.keySet().iterator();
		for (int i = 0; it.hasNext(); i++)
		{
			addresses[i] = ((Long) it.next()).longValue();
		}
		return addresses;
	}

	/**
	 * True if the byte at address is in the dump.
	 */
	public boolean isValid(long address)
	{
		return pages.containsKey(new Long(address & -Dump.PAGE_SIZE));
	}

	byte[] page(long address) throws IOException
	{
		long page = address & -Dump.PAGE_SIZE;
		if (page != cachedPage)
		{
			Long offset = (Long) pages.get(new Long(page));
			if (offset == null)
			{
				throw new IOException("address 0x" + Long.toHexString(address) + " is not in the dump");
			}
			file.seek(offset.longValue());
			file.readFully(cache);
			cachedPage = page;
		}
		return cache;
	}

	/**
	 * One unsigned byte.
	 */
	public int read(long address) throws IOException
	{
		return page(address)[(int) (address & (Dump.PAGE_SIZE - 1))] & 0xff;
	}

	public void read(long address, byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			int pos = (int) (address & (Dump.PAGE_SIZE - 1));
			int n = Math.min(len, Dump.PAGE_SIZE - pos);
			System.arraycopy(page(address), pos, b, off, n);
			address += n;
			off += n;
			len -= n;
		}
	}

	public int readUnsignedByte(long address) throws IOException
	{
		return read(address);
	}

	public short readShort(long address) throws IOException
	{
		return (short) readNumber(address, 2);
	}

	public int readInt(long address) throws IOException
	{
		return (int) readNumber(address, 4);
	}

	public long readLong(long address) throws IOException
	{
		return readNumber(address, 8);
	}

	long readNumber(long address, int len) throws IOException
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			value = (value << 8) | read(address + i);
		}
		return value;
	}

	/**
	 * The single-byte characters up to the terminating zero byte.
	 */
	public String readAsciiString(long address) throws IOException
	{
		StringBuffer s = new StringBuffer();
		int c;
		while ((c = read(address++)) != 0)
		{
			s.append((char) c);
		}
		return s.toString();
	}

	public AddressSpaceImageInputStream getImageInputStream()
	{
		return new AddressSpaceImageInputStream(this);
	}

	public String toString()
	{
		return "0x" + Integer.toHexString(asid);
	}
}
