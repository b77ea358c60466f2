/*
 * Mutable 64-bit address held in a long but treated as unsigned, so negative values stand for
 * addresses above 0x7FFFFFFFFFFFFFFF. offsetBy moves the address with unsigned range checks, and
 * compare orders addresses in the same unsigned sense.
 */
package com.ibm.jvm.ras.dump.format;

public class DvAddress implements Comparable,Cloneable  
{
	
	public long address;
	
	public DvAddress(){
	}
	
	public DvAddress(long address)
	{
		this.address = address;
	}

	public DvAddress(DvAddress address)
	{
		this.address = address.getAddressAsLong();
	}

	public String convertToHex()
	{
		return Long.toHexString(address);
	}
	
	public String toHexString()
	{
		return Long.toHexString(address);
	}
	
	public long getAddressAsLong()
	{
		return address;
	}

	/**
	 * Treats the long as unsigned 64-bit. A non-negative address plus an offset past
	 * Long.MAX_VALUE wraps into the negative range, e.g. MAX_VALUE + 1 gives MIN_VALUE. Going
	 * below 0 or past 0xFFFFFFFFFFFFFFFF throws.
	 */
	public void offsetBy(long offset) throws DvAddressException
	{
		if(address >= 0) {
			if(offset <= 0) {
				// With a non-negative address and a non-positive offset the sum cannot overflow,
				// so a negative result means the address went below 0; 5 plus -6 throws.
				if(address+offset < 0) {
				    throw new DvAddressException(
							"New DvAddress would be below 0");
				}else{
					address += offset;
				}
			} else {
				if((Long.MAX_VALUE - address) >= offset) {
					address += offset;
				} else {
					address = Long.MIN_VALUE + (offset - (Long.MAX_VALUE-address))-1;
				}
			}
		} else {
			if(offset <= 0) {
				// Moving down from the upper half, a result below Long.MIN_VALUE wraps into the
				// non-negative range, so MIN_VALUE plus -1 gives MAX_VALUE.
				if((Long.MIN_VALUE - address - offset) <= 0) { 
					address = address + offset;
				} else {
					address = Long.MAX_VALUE - (Long.MIN_VALUE - address - offset) + 1;
				}
			} else {
				// A result of 0 or more means the address passed 0xFFFFFFFFFFFFFFFF, as with -1
				// plus 1.
				if(address + offset < 0) {
					address += offset;
				} else {
					throw new DvAddressException(
							"New DvAddress would exceed 64bit boundary");
				}
			}
		}
	}
	
	public boolean equals(DvAddress newDvAddress)
	{
	    boolean result = false;
	    if( address == newDvAddress.getAddressAsLong() )
	    {
	        result = true;
	    }	  
	    return result;
	}
	
	/**
	 * Returns 1 when the argument is higher in unsigned order and -1 when it is lower. This 0x10
	 * with argument 0x20 gives 1, and this 5 with argument -1 also gives 1, because -1 is the top
	 * address. compareTo returns the same sign.
	 */
	public int compare(DvAddress newDvAddress)
	{
	    long newAddr = newDvAddress.getAddressAsLong();
		long oldAddr = getAddressAsLong();
		
		int result;
		
		if(newAddr == oldAddr)
		{
			result = 0;
		}
		else
		{
			if(newAddr < 0 && oldAddr >= 0)
			{
				return 1;
			}
			if(oldAddr < 0 && newAddr >= 0)
			{
				return -1;
			}

			if(newAddr > oldAddr)
			{
				return 1;
			}			
			return -1;
		}
		
		return result;
	}

	public int hashCode()
	{
		// Keeps only the low 32 bits of the address.
		return (int)address & 0xffffffff;
	}

	public boolean equals(Object obj)
	{
		DvAddress newAddr = (DvAddress)obj;
		return (newAddr.address == address);
	}

	public int compareTo(Object obj)
	{
	    return compare((DvAddress)obj);
	}
}
