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

	/** JVM address (Long) to its hints (key to hex string) */
	static java.util.Hashtable jvmHints = new java.util.Hashtable();

	/**
	 * Records the hints of the JVM at jvmAddr: JVM, STGLOBALPTR, CURHEAPMIN, CURHEAPMAX (from
	 * STGlobal), LOADEDCLASSES, LOADEDSYSTEMCLASSES, LOADEDACSCLASSES and CLASSMIRRORS (from the
	 * class loader's CLGlobal). A field that cannot be read gives no hint.
	 */
	public static void setupJVMHints(CTypeObject jvm, long jvmAddr, DvAddressSpace as)
	{
		java.util.Hashtable h = new java.util.Hashtable();
		h.put("JVM", Long.toHexString(jvmAddr));
		String[][] hints = { { "STGLOBALPTR", "facade.st.dataP", null, null },
			{ "CURHEAPMIN", "facade.st.dataP", "STGlobal", "curHeapMin" },
			{ "CURHEAPMAX", "facade.st.dataP", "STGlobal", "curHeapMax" },
			{ "LOADEDCLASSES", "facade.cl.dataP", "CLGlobal", "loadedClasses" },
			{ "LOADEDSYSTEMCLASSES", "facade.cl.dataP", "CLGlobal", "loadedSystemClasses" },
			{ "LOADEDACSCLASSES", "facade.cl.dataP", "CLGlobal", "loadedACSClasses" },
			{ "CLASSMIRRORS", "facade.cl.dataP", "CLGlobal", "classMirrors" } };
		for (int i = 0; i < hints.length; i++) {
			try {
				CTypeObject o = jvm.getField(hints[i][1]);
				if (hints[i][2] != null) {
					o = o.deReference(hints[i][2]).getField(hints[i][3]);
				}
				h.put(hints[i][0], Long.toHexString(o.getValue()));
			} catch (Exception e) {
				writetoTrace("setupJVMHints: no hint " + hints[i][0] + ": " + e);
			}
		}
		jvmHints.put(Long.valueOf(jvmAddr), h);
	}

	public static String getJVMHint(long jvmId, String key)
	{
		java.util.Hashtable h = (java.util.Hashtable)jvmHints.get(Long.valueOf(jvmId));
		return (h == null) ? null : (String)h.get(key);
	}

	/**
	 * @return the hint of the JVM of the current thread in as
	 */
	public static String getJVMHint(DvAddressSpace as, String key)
	{
		DvThread t = (DvThread)getAPT(DvConsole.theDump, "T");
		return (t == null) ? null : getJVMHint(jvmFromThreadId(t.id()), key);
	}

	/**
	 * @return the address of the Jvm of the thread (execenv jvmP), 0 if unknown
	 */
	public static long jvmFromThreadId(String threadId)
	{
		DvAddressSpace as = (DvAddressSpace)getAPT(DvConsole.theDump, "A");
		DvThread[] threads = ((DvProcess)getAPT(DvConsole.theDump, "P")).getThreads();
		for (int i = 0; i < threads.length; i++) {
			if (threads[i].id().equals(threadId) && threads[i].eeAddress() != null) {
				return getControlBlockField("execenv", "jvmP", threads[i].eeAddress().getAddressAsLong(), as);
			}
		}
		return 0;
	}

	/**
	 * @return the value of field.subfield in the control block cb at addr, 0 if it cannot be read
	 */
	public static long getControlBlockField(String cb, String field, String subfield, long addr, DvAddressSpace as)
	{
		return getControlBlockField(cb, field + "." + subfield, addr, as);
	}

	/**
	 * @param typeAndField {struct type, field}
	 * @return the address of the field in the struct at base
	 */
	public static long getFieldAddress(long base, String[] typeAndField, DvAddressSpace as) throws DvAddressException
	{
		int offset = CType.offsetof(typeAndField[0], typeAndField[1], -1);
		if (offset == -1) {
			throw new DvAddressException("No field " + typeAndField[1] + " in " + typeAndField[0]);
		}
		return base + offset;
	}

	/**
	 * @return the pointer at addr
	 */
	public static long getPtrFromPtr(DvDump dump, DvAddressSpace as, long addr) throws DvAddressException
	{
		return as.readPointer(as.createAddress(addr)).getAddressAsLong();
	}

	/**
	 * @return true if addr can be read in as
	 */
	public static boolean checkAddressInDump(DvAddress addr, DvAddressSpace as)
	{
		try {
			return as.readBytes(addr, 1).length == 1;
		} catch (DvAddressException e) {
			return false;
		}
	}

	/**
	 * @return the struct of that type at addr, null if the type is unknown or addr is not in the dump
	 */
	public static CTypeObject formatAddrAsType(DvAddressSpace as, DvAddress addr, String type)
	{
		if (CType.find(type) == null || !checkAddressInDump(addr, as)) {
			return null;
		}
		return new CTypeObject(type, addr, as);
	}

	/**
	 * @param arch the dump's architecture flags; 8 means little endian
	 */
	public static short bytesToShort(byte[] b, int off, int arch)
	{
		return ((arch & 8) != 0) ? (short)((b[off] & 0xff) | (b[off + 1] << 8)) : (short)((b[off] << 8) | (b[off + 1] & 0xff));
	}

	/**
	 * @return the hex number in s (blanks and a 0x before it are ignored)
	 */
	public static long hexToLong(String s)
	{
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
		}
		return Long.parseUnsignedLong(s, 16);
	}

	public static String getThreadName(DvThread t, DvAddressSpace as)
	{
		return t.getThreadName(as);
	}

	/**
	 * @param propertiesFile a properties file beside the plug-ins (or at the class path root)
	 * @return the values of key.1, key.2, ... up to the first missing one
	 */
	public static Vector getMultiplePropertyValues(String key, String propertiesFile)
	{
		Vector v = new Vector();
		java.util.Properties p = new java.util.Properties();
		try {
			java.io.InputStream in = DvUtils.class.getResourceAsStream("/com/ibm/jvm/ras/dump/plugins/" + propertiesFile);
			if (in == null) {
				in = DvUtils.class.getResourceAsStream("/" + propertiesFile);
			}
			p.load(in);
			in.close();
		} catch (Exception e) {
			v.add(" Unable to read " + propertiesFile);
			return v;
		}
		for (int i = 1; p.getProperty(key + "." + i) != null; i++) {
			v.add(p.getProperty(key + "." + i));
		}
		return v;
	}
}
