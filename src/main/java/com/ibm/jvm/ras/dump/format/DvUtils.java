package com.ibm.jvm.ras.dump.format;

import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.jvm.ras.dump.plugins.CommandPlugin;
import com.ibm.jvm.ras.svcdump.Cp1047;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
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
		Dumpviewer.trace(msg);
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
		// SET THREAD=<id> picks the current thread.
		String id = getValue("THREAD");
		DvThread t = (id == null) ? null : findThread(dump, id, as, p);
		return (t != null) ? t : p.getCurrentThread();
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

	/** the SET values, by upper-case name */
	static Hashtable values = new Hashtable();
	/** JVM hints: Long jvm address -> Hashtable of hint name -> hex value */
	static Hashtable jvmHints = new Hashtable();
	/** address space id -> Long address of the first JVM set up in it */
	static Hashtable jvmOfSpace = new Hashtable();
	/** hint name and the field path in the Jvm control block holding its value */
	static final String[][] jvmHintFields = {
		{ "STGLOBALPTR", "facade.st.dataP" },
		{ "LOADEDCLASSES", "facade.cl.loaded_classes" },
		{ "LOADEDSYSTEMCLASSES", "facade.cl.loaded_system_classes" },
		{ "LOADEDACSCLASSES", "facade.cl.loaded_acs_classes" },
		{ "CLASSMIRRORS", "facade.cl.mirrored_data_map.static_variable_mirrors" },
		{ "CURHEAPMIN", "facade.st.dataP->curHeapMin" },
		{ "CURHEAPMAX", "facade.st.dataP->curHeapMax" },
	};

	/** byte value -> two hex digits, printable ASCII and EBCDIC character ('.' otherwise) */
	public static String byteToHex, byteToAscii, byteToEbcdic;

	static {
		StringBuffer hex = new StringBuffer(), ascii = new StringBuffer(), ebcdic = new StringBuffer();
		for (int i = 0; i < 256; i++) {
			hex.append(Character.forDigit(i >> 4, 16)).append(Character.forDigit(i & 15, 16));
			ascii.append((i >= 32 && i < 127) ? (char)i : '.');
			String e = Cp1047.getString(new byte[] { (byte)i }, 0, 1);
			ebcdic.append((e.charAt(0) >= 32 && e.charAt(0) < 127) ? e.charAt(0) : '.');
		}
		byteToHex = hex.toString().toUpperCase();
		byteToAscii = ascii.toString();
		byteToEbcdic = ebcdic.toString();
	}

	public static String getValue(String name)
	{
		return (String)values.get(name.toUpperCase());
	}

	public static void setValue(String name, String value)
	{
		values.put(name.toUpperCase(), value);
	}

	public static Dvifm getTheIFM()
	{
		return Dumpviewer.theIFM;
	}

	/**
	 * @return the Strings, CTypeObjects and nested Vectors of v as text, one line each when
	 *         newLines is set
	 */
	public static String convertResponse(Vector v, boolean newLines)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			sb.append((o instanceof Vector) ? convertResponse((Vector)o, newLines) : String.valueOf(o));
			if (newLines && !(o instanceof Vector)) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * @return true when addr lies in one of the memory ranges of as
	 */
	public static boolean checkAddressInDump(DvAddress addr, DvAddressSpace as)
	{
		DvMemRanges[] ranges = as.getMemRanges();
		long a = addr.getAddressAsLong();
		for (int i = 0; ranges != null && i < ranges.length; i++) {
			long start = ranges[i].addressStart().getAddressAsLong();
			if (a >= start && a - start < ranges[i].length()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the control block type at addr, or null when the type is not known
	 */
	public static CTypeObject formatAddrAsType(DvAddressSpace as, DvAddress addr, String type)
	{
		if (null == CType.find(type)) {
			return null;
		}
		return new CTypeObject(type, addr, as);
	}

	public static String remove0x(String s)
	{
		s = s.trim();
		return (s.startsWith("0x") || s.startsWith("0X")) ? s.substring(2) : s;
	}

	public static String removeAtSign(String s)
	{
		int i = s.indexOf('@');
		return (i < 0) ? s : s.substring(i + 1).trim();
	}

	public static long hexToLong(String s)
	{
		return Long.parseUnsignedLong(s.trim(), 16);
	}

	/**
	 * @return the thread of process p whose id is threadId, or null
	 */
	public static DvThread findThread(DvDump dump, String threadId, DvAddressSpace as, DvProcess p)
	{
		DvThread[] threads = p.getThreads();
		for (int i = 0; threads != null && i < threads.length; i++) {
			if (threads[i].id().equalsIgnoreCase(threadId.trim())) {
				return threads[i];
			}
		}
		return null;
	}

	/**
	 * @return the address of the Jvm that the thread's execenv points to, 0 if unknown
	 */
	public static long jvmFromThreadId(String threadId)
	{
		DvAddressSpace as = (DvAddressSpace)getAPT(DvConsole.theDump, "A");
		DvProcess p = (DvProcess)getAPT(DvConsole.theDump, "P");
		DvThread t = (null == p) ? null : findThread(DvConsole.theDump, threadId, as, p);
		if (null == t || null == t.eeAddress()) {
			return 0;
		}
		return getControlBlockField("execenv", "jvmP", t.eeAddress().getAddressAsLong(), as);
	}

	/**
	 * Records the hints of the JVM at jvmAddr: its address and the values of the Jvm fields in
	 * jvmHintFields, as hex.
	 */
	public static void setupJVMHints(CTypeObject jvm, long jvmAddr, DvAddressSpace as)
	{
		Hashtable hints = new Hashtable();
		hints.put("JVM", Long.toHexString(jvmAddr));
		for (int i = 0; i < jvmHintFields.length; i++) {
			try {
				CTypeObject field = jvm.getField(jvmHintFields[i][1]);
				if (null != field) {
					hints.put(jvmHintFields[i][0], Long.toHexString(field.getValue()));
				}
			} catch (Exception e) {
				writetoTrace(" setupJVMHints: no " + jvmHintFields[i][0]);
			}
		}
		jvmHints.put(Long.valueOf(jvmAddr), hints);
		if (!jvmOfSpace.containsKey(as.id())) {
			jvmOfSpace.put(as.id(), Long.valueOf(jvmAddr));
		}
	}

	public static String getJVMHint(long jvmId, String key)
	{
		Hashtable hints = (Hashtable)jvmHints.get(Long.valueOf(jvmId));
		return (null == hints) ? null : (String)hints.get(key);
	}

	public static String getJVMHint(DvAddressSpace as, String key)
	{
		Long jvm = (Long)jvmOfSpace.get(as.id());
		return (null == jvm) ? null : getJVMHint(jvm.longValue(), key);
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
	 * @param arch the dump's architecture flags; 8 means little endian
	 */
	public static short bytesToShort(byte[] b, int off, int arch)
	{
		return ((arch & 8) != 0) ? (short)((b[off] & 0xff) | (b[off + 1] << 8)) : (short)((b[off] << 8) | (b[off + 1] & 0xff));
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

	/**
	 * @return the viewer setting name (a Java system property, e.g. -DUnixBrowser=less), or null
	 */
	public static String getDvProperty(String name)
	{
		return System.getProperty(name);
	}
}
