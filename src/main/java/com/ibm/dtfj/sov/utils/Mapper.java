package com.ibm.dtfj.sov.utils;

import java.io.IOException;

/**
 * Maps the addresses of a dump's memory to offsets in its file and back.
 */
public interface Mapper
{
	/** @return the file offset holding address, -1 if the address is not in the dump */
	public long getOffset(long address) throws IOException;

	/** @return the address held at file offset */
	public long getAddress(long offset) throws IOException;
}
