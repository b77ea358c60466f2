package com.ibm.zebedee.util;

import java.nio.charset.Charset;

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
		return new String(bytes, Charset.forName("Cp1047"));
	}
}
