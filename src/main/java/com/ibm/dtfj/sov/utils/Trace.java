/*
 * Switches trace output to standard error on or off for the whole process, off by default. When
 * setTraceTime(true) is also set, each line is prefixed with the current time from a shared
 * DateFormat.
 */
package com.ibm.dtfj.sov.utils;

import java.text.DateFormat;
import java.util.Calendar;

public class Trace
{

	private static boolean writeTrace = false;

	private Trace()
	{

	}

	private static boolean traceTime = false;
	private static DateFormat df = DateFormat.getTimeInstance();

	public static void writeToTrace(String string)
	{
		if (isWriteTrace())
		{
			// prefix the time when time tracing is on
			if (isTraceTime())
				System.err.println(getTime() + string);
			else
				System.err.println(string);
		}
	}

	private final static Calendar myCalendar = Calendar.getInstance();

	/**
	 * Each call overwrites the one static Calendar before formatting it, so all callers share that
	 * state.
	 */
	public final static String getTime()
	{
		myCalendar.setTimeInMillis(System.currentTimeMillis());
		return df.format(myCalendar.getTime());
	}

	public static void setTraceTime(boolean trace)
	{
		Trace.traceTime = trace;
	}

	private static boolean isTraceTime()
	{
		return Trace.traceTime;
	}

	public static void setWriteTrace(boolean wt)
	{
		Trace.writeTrace = wt;
	}

	private static boolean isWriteTrace()
	{
		return Trace.writeTrace;
	}

}
