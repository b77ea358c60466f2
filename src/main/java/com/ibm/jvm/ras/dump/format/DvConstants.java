package com.ibm.jvm.ras.dump.format;

import java.lang.reflect.Modifier;

public class DvConstants {

	/**
	 * @return the Java access flags of a class member as modifier words, e.g. "public static"
	 */
	public static String interpretAccess(short flags) {
		return Modifier.toString(flags & 0xffff);
	}
}
