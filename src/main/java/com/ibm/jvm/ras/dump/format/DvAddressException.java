/*
 * Checked exception carrying a message, thrown by DvAddress.offsetBy when a move would leave the
 * 64-bit range.
 */
package com.ibm.jvm.ras.dump.format;

public class DvAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DvAddressException(String msg)
	{
		super(msg);	
	}
}
