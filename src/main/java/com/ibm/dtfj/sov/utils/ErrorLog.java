/*
 * Writes each error message as one line on standard error and keeps no state.
 */
package com.ibm.dtfj.sov.utils;

public class ErrorLog
{
	private ErrorLog()
	{

	}

	public static void output(String string)
	{
		System.err.println(string);
	}
}
