package com.ibm.zebedee.dumpreader;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * A big-endian stream over an address space: the stream position is the address.
 */
public class AddressSpaceImageInputStream extends ImageInputStreamImpl
{
	AddressSpace space;

	AddressSpaceImageInputStream(AddressSpace space)
	{
		this.space = space;
	}

	public int read() throws IOException
	{
		bitOffset = 0;
		int b = space.read(streamPos);
		streamPos++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		bitOffset = 0;
		space.read(streamPos, b, off, len);
		streamPos += len;
		return len;
	}
}
