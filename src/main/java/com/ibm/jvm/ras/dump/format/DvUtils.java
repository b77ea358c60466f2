package com.ibm.jvm.ras.dump.format;

import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.jvm.ras.dump.plugins.CommandPlugin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers of the dump viewer: tracing, the current address space, process and thread,
 * plug-in dispatch by dump suffix, control-block fields and text padding.
 */
public class DvUtils
{
	/** trace lines go to System.err while this is on */
	static boolean systemErrTrace = false;
	/** the loaded plug-ins (CommandPlugin instances) */
	static Vector plugins = new Vector();
	/** the suffix of the plug-ins that identified the current dump, e.g. "sov" */
	static String suffix = null;

	public static void writetoTrace(String msg)
	{
		if (systemErrTrace) {
			System.err.println(msg);
		}
	}

	public static void trace(String msg, int level, boolean force)
	{
		if (force) {
			System.err.println(msg);
		} else {
			writetoTrace(msg);
		}
	}

	public static void errorMsg(String msg, int level)
	{
		System.err.println(msg);
	}

	/**
	 * @param key "A", "P" or "T"
	 * @return the current address space, its first process or that process's current thread
	 */
	public static Object getAPT(DvDump dump, String key)
	{
		if (dump == null) {
			return null;
		}
		DvAddressSpace[] spaces = dump.getAddressSpaces();
		int index = dump.getCurrentAsIndex();
		DvAddressSpace as = spaces[(index >= 0 && index < spaces.length) ? index : 0];
		if (key.equals("A")) {
			return as;
		}
		DvProcess[] procs = as.getProcesses();
		DvProcess p = (procs.length > 0) ? procs[0] : null;
		if (key.equals("P") || p == null) {
			return p;
		}
		return p.getCurrentThread();
	}

	public static String getSuffix()
	{
		return suffix;
	}

	/**
	 * @return {plug-in, Method} from the first loaded plug-in of the current suffix that has the
	 *         method, or null
	 */
	public static Vector findMethodForCurrentSuffix(String name, Class[] args)
	{
		for (Enumeration e = plugins.elements(); e.hasMoreElements();) {
			CommandPlugin cp = (CommandPlugin)e.nextElement();
			String[] s = cp.getSuffixes();
			for (int i = 0; s != null && i < s.length; i++) {
				if (s[i].equals(suffix)) {
					try {
						Vector v = new Vector();
						v.add(cp);
						v.add(cp.getClass().getMethod(name, args));
						return v;
					} catch (NoSuchMethodException ex) {
						// try the next plug-in
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the offset of b in raf between start and end, or -1
	 */
	public static long findNextInFile(RandomAccessFile raf, byte[] b, long start, long end, int step)
	{
		try {
			return FileSearcher.findNextInFile(raf, b, start, end, step);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * @return the value of field in the control block cb at addr, 0 if it cannot be read
	 */
	public static long getControlBlockField(String cb, String field, long addr, DvAddressSpace as)
	{
		try {
			return new CTypeObject(cb, addr, as).getField(field).getValue();
		} catch (Exception e) {
			return 0;
		}
	}

	public static String rJustify(String s, int width)
	{
		return pad(s, width, ' ');
	}

	public static String rJustifyZ(String s, int width)
	{
		return pad(s, width, '0');
	}

	private static String pad(String s, int width, char c)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < width; i++) {
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	/** values set with SET NAME=value */
	static java.util.Hashtable values = new java.util.Hashtable();

	/**
	 * @return the value set for name (case ignored), or null
	 */
	public static String getValue(String name)
	{
		return (String)values.get(name.toUpperCase());
	}

	public static void setValue(String name, String value)
	{
		values.put(name.toUpperCase(), value);
	}

	/**
	 * @return the pointer size in bytes of the current dump, 4 when none is open
	 */
	public static int pointerLength()
	{
		DvAddressSpace as = (DvAddressSpace)getAPT(DvConsole.theDump, "A");
		return (as == null) ? 4 : as.pointerSize();
	}

	public static boolean is64BitSystem(int arch)
	{
		return (arch & 2) != 0;
	}

	/**
	 * @return the C string at the start of b
	 */
	public static String getStringFromBytes(byte[] b)
	{
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		return new String(b, 0, n);
	}

	/**
	 * @return the C string at addr, or null if it is not in the dump
	 */
	public static String stringFromAddress(long addr, DvAddressSpace as)
	{
		try {
			return getStringFromBytes(as.readBytes(addr, 256));
		} catch (DvAddressException e) {
			return null;
		}
	}

	/**
	 * @param filter text the name must hold, * matching any characters; null matches all
	 */
	public static boolean filtrate(String name, String filter)
	{
		if (filter == null || filter.length() == 0) {
			return true;
		}
		StringBuffer re = new StringBuffer();
		java.util.StringTokenizer st = new java.util.StringTokenizer(filter, "*", true);
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			re.append(t.equals("*") ? ".*" : java.util.regex.Pattern.quote(t));
		}
		return java.util.regex.Pattern.compile(re.toString()).matcher(name).find();
	}

	/**
	 * @return the Strings, Vectors and objects of v as text, one line each
	 */
	public static String convertResponse(Vector v, boolean indent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			if (o instanceof Vector) {
				sb.append(convertResponse((Vector)o, indent));
			} else {
				sb.append(indent ? "  " : "").append(o).append("\n");
			}
		}
		return sb.toString();
	}
}
