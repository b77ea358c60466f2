package com.ibm.jvm.ras.dump.format;

import java.io.PrintStream;

/**
 * The dump viewer's command interpreter. Here: the dump it has open and its output stream.
 */
public class DvConsole
{
	public static DvDump theDump = null;
	public static boolean echoOn = false;
	static PrintStream original_output = System.out;

	public static DvDump getCurrentDump()
	{
		return theDump;
	}

	public static PrintStream getOriginal_output()
	{
		return original_output;
	}
}
