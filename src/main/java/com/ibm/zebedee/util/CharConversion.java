package com.ibm.zebedee.util;

import com.ibm.jvm.ras.svcdump.Cp1047;

/**
 * Conversions of z/OS character data.
 */
public class CharConversion
{
	/**
	 * Decodes EBCDIC (code page 1047) bytes.
	 */
	public static String getEbcdicString(byte[] bytes)
	{
		return Cp1047.getString(bytes, 0, bytes.length);
	}
}
