package com.ibm.zebedee.mvs;

import com.ibm.zebedee.dumpreader.AddressSpace;

/**
 * A task control block of an address space.
 */
public class Tcb
{
	AddressSpace space;
	long address;

	Tcb(AddressSpace space, long address)
	{
		this.space = space;
		this.address = address;
	}

	/**
	 * The TCBs the dump lists for the space; empty, never null, when there are none.
	 */
	public static Tcb[] getTcbs(AddressSpace space)
	{
		long[] addresses = space.getTcbAddresses();
		Tcb[] tcbs = new Tcb[addresses.length];
		for (int i = 0; i < tcbs.length; i++)
		{
			tcbs[i] = new Tcb(space, addresses[i]);
		}
		return tcbs;
	}

	public long address()
	{
		return address;
	}

	public AddressSpace space()
	{
		return space;
	}
}
