/*
 * Static helpers for subclasses: console logging stamped through one shared time-only DateFormat,
 * an assertion that throws Error when its flag is false, and hex formatting.
 */
package com.ibm.jvm.ras.util;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class Base {

	static DateFormat df = DateFormat.getTimeInstance();

	public static final void log(String message) {
		Calendar c = Calendar.getInstance();
		String when = df.format(c.getTime());
		System.out.println(when + ": " + message);
	}

	static void Assert(boolean f) {
		if (!f) {
			throw new Error("assert failed!");
		}
	}

	static String hex(int i) {
		return Integer.toHexString(i);
	}
}
