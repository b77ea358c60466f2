/*
 * Decodes a byte range as a String with the Cp1047 charset, wrapping an unsupported-charset
 * failure in IllegalStateException.
 */
package com.ibm.jvm.ras.svcdump;

import java.io.UnsupportedEncodingException;

/**
 * Decodes EBCDIC (code page 1047) bytes.
 */
public class Cp1047
{
	public static String getString(byte[] bytes, int off, int len)
	{
		try {
			return new String(bytes, off, len, "Cp1047");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
