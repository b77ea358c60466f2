package com.ibm.jvm.ras.sample;

import java.io.IOException;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Stand-in for a z/OS SVC dump of a 32-bit big-endian JVM (written by SvcDumpWriter). Address
 * space 0x3a holds the JVM; address space 0x1f only a page of data.
 * <pre>
 * 0x00010000 TCBs (Java 0x10000, other 0x10400), RB, STCB chain to the execenv and to the CAA
 * 0x00011000 CAA, LE environment, 0x00012000 execenv, sys_thread, JavaFrame
 * 0x00013000 Jvm, STGlobal, ClData, class cache, 0x00018000 strings, method tables, method and field blocks
 * 0x00015000 jvm_ras_t, jit_ras_t, committed code, JIT buffers, 0x00016000 jitted code
 * 0x00017000 HPI trace table, 0x00020000 the LE stack (DSA chain), 0x00030000 functions
 * 0x00040000 the typedefs zip, 0x00100000-0x00101fff the heap
 * </pre>
 * Usage: SampleSvcdump &lt;file&gt; [noloader] (noloader leaves out ArchiveFileDynamicClassLoader).
 */
public class SampleSvcdump
{
	public static final int ASID = 0x3a, ASID2 = 0x1f;
	public static final int TCB = 0x10000, TCB2 = 0x10400, RB = 0x10300, STCB = 0x10800, CAA = 0x11000;
	public static final int EE = 0x12000, SYS_THR = 0x12800, FRAME = 0x12a00, JVM = 0x13000;
	public static final int STGLOBAL = 0x13400, CLDATA = 0x13500, SHADOW = 0x13600, BUCKETS = 0x13700;
	public static final int ALLOCBITS = 0x14800, JVMRAS = 0x15000, NODE = 0x15410, CODE = 0x16000;
	public static final int TRACE = 0x17000, STACK = 0x20000, FUNCTIONS = 0x30000, TYPEDEFS = 0x40000;
	public static final int HEAP = 0x100000, HEAP_LIMIT = 0x102000, GREP_VALUE = 0x0badcafe;
	/** the DSAs from the outermost; failing r13 is the last */
	public static final String[] FUNCTION_NAMES = { "main", "JVM_Start", "javaMain", "callMethod", "abort" };
	/** the first instruction (STM) of each function is at its entry + 24 */
	public static final int PROLOG = 24;
	/** 2004-09-17 10:20:30.123 UTC */
	public static final long TIME = 1095416430123L;

	TreeMap pages = new TreeMap();
	Types32 types = new Types32();
	/** class name to class block, and to method table */
	Hashtable classes = new Hashtable(), mts = new Hashtable();
	int next = 0x18000, heap = HEAP;
	boolean loader;

	/** SampleTypes with 4-byte pointers */
	static class Types32 extends SampleTypes
	{
		public int size(String t)
		{
			return t.startsWith("*") ? 4 : super.size(t);
		}

		public int num(String t)
		{
			if (t.startsWith("*") && !nums.containsKey(t)) {
				int n = nextNum++;
				nums.put(t, Integer.valueOf(n));
				add(n, 5, 4, "", "*" + num(t.substring(1)));
				return n;
			}
			return super.num(t);
		}

		int off(String type, String path)
		{
			return field(type, path)[0];
		}
	}

	public static long tod(long millis)
	{
		return ((millis + 2208988800000L) * 1000) << 12;
	}

	byte[] page(int address)
	{
		Integer key = Integer.valueOf(address & ~0xfff);
		byte[] p = (byte[])pages.get(key);
		if (p == null) {
			p = new byte[4096];
			pages.put(key, p);
		}
		return p;
	}

	void bytes(int address, byte[] b)
	{
		for (int i = 0; i < b.length; i++) {
			page(address + i)[(address + i) & 0xfff] = b[i];
		}
	}

	void word(int address, int value)
	{
		bytes(address, new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value });
	}

	void half(int address, int value)
	{
		bytes(address, new byte[] { (byte)(value >> 8), (byte)value });
	}

	void field(int base, String type, String path, int value)
	{
		int[] f = types.field(type, path);
		if (f[1] == 2) {
			half(base + f[0], value);
		} else {
			word(base + f[0] + f[1] - 4, value);
		}
	}

	/** a NUL-terminated ASCII string in the data area */
	int string(String s)
	{
		int a = alloc(s.length() + 1);
		bytes(a, (s + "\0").getBytes());
		return a;
	}

	int alloc(int size)
	{
		int a = next;
		next += (size + 7) & ~7;
		return a;
	}

	static byte[] ebcdic(String s) throws IOException
	{
		return s.getBytes("Cp1047");
	}

	void types()
	{
		types.add(-1, 1, 4, "int", "");
		types.add(-2, 1, 1, "char", "");
		types.add(-3, 1, 8, "long", "");
		types.add(-4, 1, 2, "short", "");
		types.nums.put("int", Integer.valueOf(-1));
		types.nums.put("char", Integer.valueOf(-2));
		types.nums.put("long", Integer.valueOf(-3));
		types.nums.put("short", Integer.valueOf(-4));
		types.struct("TcTcb", "cache_block:*char cache_size:int cache_orig_size:int");
		types.struct("AllocCacheC", "tc:TcTcb");
		types.struct("AllocCache", "c:AllocCacheC");
		types.struct("execenv", "jvmP:*Jvm sys_thr:*sys_thread thread:*char current_frame:*JavaFrame exception:*char alloc_cache:AllocCache");
		types.struct("sys_thread", "next:*sys_thread state:int");
		types.struct("JavaFrame", "prev:*JavaFrame current_method:*methodblock lastpc:*char vars:*int");
		types.struct("StFacade", "dataP:*STGlobal");
		types.struct("mirrored_data_map", "class_mirrors:*int static_variable_mirrors:*int");
		types.struct("ClFacade", "dataP:*ClData mirrored_data_map:mirrored_data_map");
		types.struct("JvmFacade", "st:StFacade cl:ClFacade");
		types.struct("Jvm", "fullVersion:*char jab:*JvmSetAnchorBlock facade:JvmFacade");
		types.struct("STGlobal", "curHeapMin:*char curHeapMax:*char allocbits:*int markbits:*int TH_heapbase:*char TH_heaplimit:*char verbosegc_buffer:*char");
		types.struct("ClassCacheEntry", "cb:*Hjava_lang_Class next:*ClassCacheEntry");
		types.struct("ClassCacheTable", "utf8_bucket:*int");
		types.struct("ClassLoaderShadow", "cache:ClassCacheTable next:*ClassLoaderShadow");
		types.struct("LoaderCacheEntry", "cache:ClassCacheEntry");
		types.struct("ClData", "system_loader_shadow:*ClassLoaderShadow class_loader_shadows:*ClassLoaderShadow");
		types.struct("MirroredClassData", "mirrored_state:int memory_table:*char native_methods:*char self:*Hjava_lang_Class");
		types.struct("Classjava_lang_Class", "name:*char source_name:*char superclass:*Hjava_lang_Class constantpool:*int"
			+ " methods:*methodblock fields:*fieldblock methods_count:short fields_count:short instance_size:short"
			+ " attribute_flags:int object_offsets:int main:int initial_static_variable_values:int shared_class_id:int"
			+ " array_of_me:*Hjava_lang_Class mirrored_data:MirroredClassData");
		types.struct("Hjava_lang_Class", "methods:*int locknflags:int obj:Classjava_lang_Class");
		types.struct("Classjava_lang_String", "value:*int offset:int count:int");
		types.struct("Hjava_lang_String", "methods:*int locknflags:int obj:Classjava_lang_String");
		types.struct("MemberBlock", "clazz:*Hjava_lang_Class signature:*char name:*char access:short");
		types.struct("JitMethodData", "CompiledCode:*char");
		types.struct("XeMethodData", "before_compile:short jit_data:JitMethodData");
		types.struct("methodblock", "member:MemberBlock code:*char code_length:short args_size:short nlocals:short"
			+ " native_index:short line_number_table:*int line_number_table_length:int localvar_table:*int"
			+ " localvar_table_length:int xe:XeMethodData");
		types.struct("fieldblock", "clazz:*Hjava_lang_Class signature:*char name:*char access:short flags:short shared_class_id:int offset:int");
		types.struct("NativeMethodBlock", "native_routine:*char");
		types.struct("localvar", "pcStart:short pcRange:short name:short signature:short slot:short");
		types.struct("LineNumberEntry", "pc:short line_number:short");
		types.struct("JvmSetAnchorBlock", "jit:*char");
		types.struct("committed_code", "left:*committed_code right:*committed_code start:*char end:*char mb:*methodblock cp2imf:*char");
		types.struct("RasData", "jitRas:*int");
		types.struct("Ras", "data:RasData");
		types.struct("jvm_ras_t", "ras:Ras");
		types.struct("JitRasData", "avl_tree_root:*int");
		types.struct("JitRas", "data:JitRasData");
		types.struct("jit_ras_t", "ras:JitRas");
	}

	/**
	 * A class block in the heap with its method table, fields ("name:signature:offset", static
	 * ones with a leading "static ") and methods ("name:signature").
	 */
	int defineClass(String name, String superName, String[] fields, String[] methods, int instanceSize)
	{
		int size = 8 + types.size("Classjava_lang_Class");
		int cb = chunk(size);
		classes.put(name, Integer.valueOf(cb));
		int mt = alloc(12);
		word(mt + 8, cb);
		mts.put(name, Integer.valueOf(mt));
		int c = cb + 8;
		String t = "Classjava_lang_Class";
		field(c, t, "name", string(name));
		field(c, t, "source_name", string(name.substring(name.lastIndexOf('/') + 1) + ".java"));
		if (superName != null) {
			field(c, t, "superclass", cls(superName));
		}
		field(c, t, "instance_size", instanceSize);
		field(c, t, "mirrored_data.self", cb);
		field(c, t, "mirrored_data.mirrored_state", 4);
		int fb = alloc(24 * fields.length);
		field(c, t, "fields", fb);
		field(c, t, "fields_count", fields.length);
		for (int i = 0; i < fields.length; i++, fb += 24) {
			String f = fields[i];
			boolean isStatic = f.startsWith("static ");
			String[] p = f.substring(isStatic ? 7 : 0).split(":");
			word(fb, cb);
			word(fb + 4, string(p[1]));
			word(fb + 8, string(p[0]));
			half(fb + 12, isStatic ? 8 : 1);
			half(fb + 14, (p[1].charAt(0) == 'L' || p[1].charAt(0) == '[') ? 2 : 0);
			word(fb + 20, Integer.parseInt(p[2], 16));
		}
		int mbSize = types.size("methodblock");
		int mb = alloc(mbSize * methods.length);
		field(c, t, "methods", mb);
		field(c, t, "methods_count", methods.length);
		for (int i = 0; i < methods.length; i++, mb += mbSize) {
			String[] p = methods[i].split(":");
			word(mb, cb);
			word(mb + 4, string(p[1]));
			word(mb + 8, string(p[0]));
			field(mb, "methodblock", "member.access", 1);
			field(mb, "methodblock", "xe.before_compile", i + 1);
		}
		return cb;
	}

	int cls(String name)
	{
		return ((Integer)classes.get(name)).intValue();
	}

	/** a live chunk of the heap for an object of size bytes; returns the object address */
	int chunk(int size)
	{
		int c = heap;
		int length = (size + 4 + 7) & ~7;
		word(c, length);
		int bit = (c - HEAP) >> 3;
		int w = ALLOCBITS + (bit >> 5) * 4;
		word(w, read(w) | (0x80000000 >>> (bit & 31)));
		heap += length;
		return c + 4;
	}

	/** an instance with its reference (and long) fields set by offset from obj+8 */
	int object(String cl, int[] fields)
	{
		int o = chunk(8 + fields.length * 4);
		word(o, ((Integer)mts.get(cl)).intValue());
		for (int i = 0; i < fields.length; i++) {
			word(o + 8 + 4 * i, fields[i]);
		}
		return o;
	}

	/** the word at address */
	int read(int address)
	{
		byte[] p = page(address);
		int i = address & 0xfff;
		return ((p[i] & 0xff) << 24) | ((p[i + 1] & 0xff) << 16) | ((p[i + 2] & 0xff) << 8) | (p[i + 3] & 0xff);
	}

	void heap()
	{
		String obj = "java/lang/Object";
		String[] none = new String[0];
		defineClass(obj, null, none, new String[] { "hashCode:()I" }, 0);
		defineClass("java/lang/Class", obj, none, none, 0);
		defineClass("java/lang/String", obj, new String[] { "value:[C:0", "offset:I:4", "count:I:8" }, none, 12);
		defineClass("java/lang/ref/Reference", obj, new String[] { "referent:Ljava/lang/Object;:0", "queue:Ljava/lang/ref/ReferenceQueue;:4" }, none, 8);
		defineClass("java/lang/ref/SoftReference", "java/lang/ref/Reference", new String[] { "timestamp:J:8" }, none, 16);
		defineClass("java/lang/ref/Finalizer", "java/lang/ref/Reference", new String[] { "static unfinalized:Ljava/lang/ref/Finalizer;:" + Integer.toHexString(STGLOBAL + 0xf0) }, none, 8);
		defineClass("java/lang/ref/ReferenceQueue", obj, none, none, 0);
		defineClass("java/lang/ref/ReferenceQueue$Null", "java/lang/ref/ReferenceQueue", none, none, 0);
		defineClass("java/io/FileInputStream", obj, none, none, 0);
		defineClass("com/farmers/eagent/frameworks/cachemgmt/LocalCache", obj, new String[] { "map:[Ljava/lang/Object;:0" },
			new String[] { "get:(Ljava/lang/Object;)Ljava/lang/Object;", "put:(Ljava/lang/Object;Ljava/lang/Object;)V" }, 4);
		if (loader) {
			defineClass("com/ibm/etools/archive/util/ArchiveFileDynamicClassLoader", obj, new String[] { "loaderCachePointer:J:0" }, none, 8);
		}
		// class objects are instances of java/lang/Class
		for (java.util.Enumeration e = classes.elements(); e.hasMoreElements();) {
			word(((Integer)e.nextElement()).intValue(), ((Integer)mts.get("java/lang/Class")).intValue());
		}
		int chars = chunk(8 + 10);
		word(chars, 5);
		word(chars + 4, (5 << 3) | 2);
		bytes(chars + 8, new byte[] { 0, 'h', 0, 'e', 0, 'l', 0, 'l', 0, 'o' });
		int hello = object("java/lang/String", new int[] { chars, 0, 5 });
		int nullQueue = object("java/lang/ref/ReferenceQueue$Null", new int[0]);
		int queue = object("java/lang/ref/ReferenceQueue", new int[0]);
		int fis1 = object("java/io/FileInputStream", new int[0]);
		int fis2 = object("java/io/FileInputStream", new int[0]);
		int fin = object("java/lang/ref/Finalizer", new int[] { fis1, nullQueue });
		object("java/lang/ref/Finalizer", new int[] { fis2, queue });
		word(STGLOBAL + 0xf0, fin);
		int soft = object("java/lang/ref/SoftReference", new int[] { hello, 0, 0, 12345 });
		int array = chunk(8 + 3 * 4 + 4);
		word(array, 2);
		word(array + 4, (2 << 3) | 2);
		word(array + 8, soft);
		word(array + 16, cls(obj));
		object("com/farmers/eagent/frameworks/cachemgmt/LocalCache", new int[] { array });
		// a dead chunk: no alloc bit
		word(heap, 16);
		heap += 16;
		int ints = chunk(8 + 12);
		word(ints, 3);
		word(ints + 4, (10 << 3) | 2);
		// the int[] is dosed: bit 0x2 of its chunk header
		word(ints - 4, read(ints - 4) | 2);
		if (loader) {
			int entries = alloc(8 * 2);
			word(entries, cls("java/lang/String"));
			word(entries + 8, STGLOBAL);
			int slots = alloc(101 * 4);
			word(slots, entries);
			word(slots + 4 * 7, entries + 8);
			int table = alloc(8);
			field(table, "ClassLoaderShadow", "cache.utf8_bucket", slots);
			object("com/ibm/etools/archive/util/ArchiveFileDynamicClassLoader", new int[] { 0, table });
		}
		word(heap, HEAP_LIMIT - heap);
	}

	void jvm() throws IOException
	{
		field(JVM, "Jvm", "fullVersion", string("J2RE 1.4.2 IBM z/OS Persistent Reusable VM build cm142-20040917 (JIT enabled: jitc)"));
		field(JVM, "Jvm", "facade.st.dataP", STGLOBAL);
		field(JVM, "Jvm", "facade.cl.dataP", CLDATA);
		field(STGLOBAL, "STGlobal", "curHeapMin", HEAP);
		field(STGLOBAL, "STGlobal", "curHeapMax", HEAP_LIMIT);
		field(STGLOBAL, "STGlobal", "allocbits", ALLOCBITS);
		field(CLDATA, "ClData", "system_loader_shadow", SHADOW);
		field(SHADOW, "ClassLoaderShadow", "cache.utf8_bucket", BUCKETS);
		heap();
		int i = 0;
		for (java.util.Enumeration e = classes.elements(); e.hasMoreElements(); i += 13) {
			int entry = alloc(8);
			int bucket = BUCKETS + 4 * (i % 101);
			field(entry, "ClassCacheEntry", "cb", ((Integer)e.nextElement()).intValue());
			field(entry, "ClassCacheEntry", "next", read(bucket));
			word(bucket, entry);
		}
		// JIT: one committed code node for LocalCache.get
		int mb = read(cls("com/farmers/eagent/frameworks/cachemgmt/LocalCache") + 8 + types.off("Classjava_lang_Class", "methods"));
		field(mb, "methodblock", "xe.jit_data.CompiledCode", CODE);
		field(JVMRAS, "jvm_ras_t", "ras.data.jitRas", JVMRAS + 0x40);
		word(JVMRAS + 0x40, JVMRAS + 0x100);
		field(JVMRAS + 0x100, "jit_ras_t", "ras.data.avl_tree_root", JVMRAS + 0x140);
		word(JVMRAS + 0x140, NODE);
		word(NODE - 16, 0x100);
		word(NODE - 12, JVMRAS + 0xc00);
		field(NODE, "committed_code", "start", CODE);
		field(NODE, "committed_code", "end", CODE + 0xff);
		field(NODE, "committed_code", "mb", mb);
		int jab = JVMRAS + 0x800, jit = JVMRAS + 0x840, control = JVMRAS + 0x880, buffer = JVMRAS + 0xc00;
		field(JVM, "Jvm", "jab", jab);
		field(jab, "JvmSetAnchorBlock", "jit", jit);
		word(jit + 4, control);
		word(control + 36, buffer);
		word(control + 44, 0x1000);
		word(control + 60, CODE - 8);
		word(control + 68, JVMRAS + 0xb00);
		word(control + 72, JVMRAS + 0xb40);
		word(JVMRAS + 0xb00, 0x40);
		word(JVMRAS + 0xb04, buffer);
		word(JVMRAS + 0xb40, 0x20);
		word(JVMRAS + 0xb44, buffer);
		word(buffer + 12, 0x1000);
		word(buffer + 16, CODE + 0x108);
		word(buffer + 20, CODE + 0xff8);
		word(CODE - 8, 0xf8 | 1);
		word(CODE - 4, buffer);
		word(CODE + 0xf8, EE);
		word(CODE + 0xfc, 2);
		code(CODE, "LocalCache.get", "JITCODE");
		field(STGLOBAL, "STGlobal", "verbosegc_buffer", string("<GC(1): freed 2048 bytes, 75% free (6144/8192), in 3 ms>\n"
			+ "<GC(2): freed 1024 bytes, 87% free (7168/8192), in 2 ms>"));
	}

	/** an LE function: branch over the signature, PPA1 at +0x80, then a prolog */
	void code(int entry, String function, String program) throws IOException
	{
		word(entry, 0x47f0f000 | PROLOG);
		word(entry + 4, 0x00c300c5);
		word(entry + 12, 0x80);
		byte[] f = ebcdic(function), p = ebcdic(program);
		half(entry + 0x80, f.length);
		bytes(entry + 0x82, f);
		half(entry + 0x82 + f.length, p.length);
		bytes(entry + 0x84 + f.length, p);
		// STM r14,r12,12(r13); A r3,16(r12); AR r3,r4; XC 0(4,r13),0(r13); SFPC r1; LR r4,r1; BR r14
		bytes(entry + PROLOG, new byte[] { (byte)0x90, (byte)0xec, (byte)0xd0, 0x0c, 0x5a, 0x30, (byte)0xc0, 0x10,
			0x1a, 0x34, (byte)0xd7, 0x03, (byte)0xd0, 0x00, (byte)0xd0, 0x00, (byte)0xb3, (byte)0x84, 0x00, 0x10,
			0x18, 0x41, 0x07, (byte)0xfe });
	}

	void threads() throws IOException
	{
		// TCB+312 STCB: +216 -> +188 -> +52 the execenv; +240 LAA, +76 LCA, +8 CAA
		word(TCB + 312, STCB);
		word(STCB + 216, STCB + 0x100);
		word(STCB + 0x100 + 188, STCB + 0x200);
		word(STCB + 0x200 + 52, EE);
		word(STCB + 240, STCB + 0x300);
		word(STCB + 0x300 + 76, STCB + 0x380);
		word(STCB + 0x380 + 8, CAA);
		word(TCB2 + 312, 0);
		word(TCB, RB);
		word(RB + 16, 0x078d1000);
		word(RB + 20, 0x80000000 | (FUNCTIONS + 0x400 + PROLOG + 4));
		word(CAA + 32, STACK);
		word(CAA + 36, STACK + 0x1000);
		// environment: CAA+752 -> +88 -> EBCDIC name=value strings
		word(CAA + 752, CAA + 0x400);
		word(CAA + 0x400 + 88, CAA + 0x500);
		String[] env = { "IBM_JAVA_COMMAND_LINE=java Foo", "PATH=/bin" };
		for (int i = 0, s = CAA + 0x600; i < env.length; i++, s += 0x40) {
			word(CAA + 0x500 + 4 * i, s);
			bytes(s, ebcdic(env[i] + "\0"));
		}
		// one DLL: CAA+40 -> {next, name, WSA}
		word(CAA + 40, CAA + 0x700);
		word(CAA + 0x704, CAA + 0x720);
		word(CAA + 0x708, 0x50000);
		bytes(CAA + 0x720, ebcdic("libjvm.so\0"));
		// DSA chain, outermost first, and the functions they were saved for
		int dsa = 0;
		for (int i = 0; i < FUNCTION_NAMES.length; i++) {
			int d = STACK + 0x100 * i, entry = FUNCTIONS + 0x100 * i;
			word(d + 4, dsa);
			if (dsa != 0) {
				word(dsa + 8, d);
			}
			word(d + 12, entry + PROLOG + 4);
			word(d + 16, entry);
			code(entry, FUNCTION_NAMES[i], "LIBJVM");
			dsa = d;
		}
		for (int r = 0; r < 16; r++) {
			word(TCB + 48 + 4 * r, r == 13 ? dsa : 0x100 * r);
		}
		field(EE, "execenv", "jvmP", JVM);
		field(EE, "execenv", "sys_thr", SYS_THR);
		word(SYS_THR, SYS_THR);
		field(EE, "execenv", "current_frame", FRAME);
		field(EE, "execenv", "alloc_cache.c.tc.cache_block", HEAP_LIMIT - 0x100);
		field(EE, "execenv", "alloc_cache.c.tc.cache_size", 0x40);
		field(EE, "execenv", "alloc_cache.c.tc.cache_orig_size", 0x100);
		int mb = read(cls("com/farmers/eagent/frameworks/cachemgmt/LocalCache") + 8 + types.off("Classjava_lang_Class", "methods"));
		field(FRAME, "JavaFrame", "current_method", mb);
		field(FRAME, "JavaFrame", "lastpc", CODE + 0x10);
		word(TRACE - 4, GREP_VALUE);
	}

	void trace(int asid) throws IOException
	{
		bytes(TRACE, "***JAVA_TRACE_TABLE****\0S390JAVA\0".getBytes("ISO-8859-1"));
		int start = TRACE + 0x100, size = 72;
		word(TRACE + 32, 0);
		word(TRACE + 44, size);
		word(TRACE + 48, start + size + 4);
		word(TRACE + 52, start);
		String[] formats = { "JVM started %x", "GC cycle %d" };
		for (int i = 0; i < 2; i++) {
			int r = start + 36 * i;
			long tod = tod(TIME + 1000 * i);
			word(r, 36);
			word(r + 4, string(formats[i]));
			word(r + 8, (int)(tod >>> 32));
			word(r + 12, (int)tod);
			word(r + 16, TCB);
			word(r + 20, asid);
			word(r + 24, 1);
			word(r + 32, 0x100 + i);
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1) {
			System.out.println("Usage: java com.ibm.jvm.ras.sample.SampleSvcdump <file> [noloader]");
			return;
		}
		SampleSvcdump s = new SampleSvcdump();
		s.loader = args.length < 2 || !args[1].equals("noloader");
		s.write(args[0]);
		System.out.println("Wrote " + args[0]);
	}

	void write(String path) throws IOException
	{
		types();
		jvm();
		threads();
		trace(ASID);
		byte[] zip = types.zip();
		bytes(TYPEDEFS, zip);
		SvcDumpWriter w = new SvcDumpWriter("JVM SVCDUMP SAMPLE ASID(X'003A')", tod(TIME), JVMRAS, TYPEDEFS, zip.length);
		w.addAddressSpace(ASID, new int[] { TCB, TCB2 }, pages);
		TreeMap other = new TreeMap();
		byte[] p = new byte[4096];
		p[0x10] = 0x0b;
		p[0x11] = (byte)0xad;
		p[0x12] = (byte)0xca;
		p[0x13] = (byte)0xfe;
		other.put(Integer.valueOf(0x7000), p);
		w.addAddressSpace(ASID2, new int[0], other);
		w.write(path);
	}
}
