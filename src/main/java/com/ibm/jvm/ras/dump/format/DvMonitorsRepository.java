package com.ibm.jvm.ras.dump.format;

import java.util.Hashtable;

/**
 * The monitors found in the dump, keyed by Long.toHexString of their address and of their
 * system monitor.
 */
public class DvMonitorsRepository
{
	public static Hashtable monitorsByAddr = new Hashtable();
	public static Hashtable monitorsBySysmon = new Hashtable();
}
