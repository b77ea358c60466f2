package com.ibm.jvm.ras.sample;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Stand-in for a crashed JVM process (64-bit little-endian Linux): its memory, two threads, a
 * loaded module and the C types of its control blocks. Dump writers turn it into a dump file.
 * <pre>
 * DATA  0x10000000-0x10001fff  Jvm, two execenvs, strings; the jvmdcf zip at 0x10001000
 * STACK 0x7ff00000-0x7ff00fff  thread stacks
 * TEXT  0x40000000-0x40000fff  libjvm.so
 * with the JVM (new SampleProcess(true)) also
 * JVMDATA 0x20000000-0x20003fff  STGlobal, trace, classes, monitors, JIT tree; the jvmdcf zip at 0x20002000
 * HEAP    0x30000000-0x300003ff  objects and free chunks
 * JIT     0x50000000-0x500000ff  the code of one jitted method
 * </pre>
 */
public class SampleProcess
{
	public static final long DATA = 0x10000000L;
	public static final long STACK = 0x7ff00000L;
	public static final long TEXT = 0x40000000L;
	public static final long JVM = DATA + 0x100;
	public static final long VERSION = DATA + 0x200;
	public static final long EE1 = DATA + 0x300;
	public static final long EE2 = DATA + 0x340;
	public static final long TYPEDEFS = DATA + 0x1000;
	public static final long JVMDATA = 0x20000000L;
	public static final long HEAP = 0x30000000L;
	public static final long JIT = 0x50000000L;
	/** JVM control blocks */
	public static final long STGLOBAL = JVMDATA, DGDATA = JVMDATA + 0x100, CLGLOBAL = JVMDATA + 0x300,
		LKGLOBAL = JVMDATA + 0x320, JVMRAS = JVMDATA + 0x340, CODE = JVMDATA + 0x380, MON1 = JVMDATA + 0x400,
		MON2 = JVMDATA + 0x410, INFLMON = JVMDATA + 0x440, REGMON = JVMDATA + 0x460, ALLOCBITS = JVMDATA + 0x1000;
	/** class handles (Hjava_lang_Class) */
	public static final long CLS_OBJECT = JVMDATA + 0xc00, CLS_STRING = JVMDATA + 0xc80, CLS_CLASS = JVMDATA + 0xd00,
		CLS_SAMPLE = JVMDATA + 0xd80;
	/** heap chunks: a chunk is its size (8 bytes) and then the object */
	public static final long STRING = HEAP, CHARS = HEAP + 0x28, SAMPLE = HEAP + 0x48, OBJARRAY = HEAP + 0x78,
		INTARRAY = HEAP + 0xa8, LOCKED = HEAP + 0xc8, FREE1 = HEAP + 0xe0, SAMPLE2 = HEAP + 0x200, FREE2 = HEAP + 0x230;

	/** Memory at an address; module names the loaded module whose text it is, or is null. */
	public static class Region
	{
		public long start;
		public ByteBuffer bytes;
		public String module;
	}

	public static class SampleThread
	{
		public long id;
		public long sp;
		public long pc;
		/** execenv address, 0 for a native thread */
		public long ee;
		public String[] registerNames;
		public long[] registerValues;
		public String[] javaFrames;
		public String[] nativeFrames;
	}

	public int system = 3; // Linux
	public int pointerSize = 8;
	public ByteOrder order = ByteOrder.LITTLE_ENDIAN;
	public long pid = 4711;
	public long signal = 11;
	public String signalName = "SIGSEGV";
	public String commandLine = "java -Xmx64m Sample";
	public String[] environment = { "PATH=/usr/bin:/bin", "JAVA_HOME=/opt/java" };
	public Vector regions = new Vector();
	public Vector threads = new Vector();
	public long currentThread = 1001;
	public SampleTypes types = new SampleTypes();
	public long jvmRas = 0;
	public long typedefs = TYPEDEFS;
	public byte[] typedefsZip;

	public SampleProcess() throws IOException
	{
		this(false);
	}

	/**
	 * @param jvm true to lay out the JVM inside (heap, classes, monitors, JIT code, trace) as well
	 */
	public SampleProcess(boolean jvm) throws IOException
	{
		region(DATA, 0x2000, null);
		region(STACK, 0x1000, null);
		region(TEXT, 0x1000, "libjvm.so");

		types.add(-1, 1, 4, "int", "");
		types.add(-2, 1, 1, "char", "");
		types.add(-3, 1, 8, "long", "");
		if (!jvm) {
			types.add(10, 2, 24, "Jvm", "s24fullVersion:11,0,64;threadCount:-1,64,32;eeList:12,128,64;;");
		}
		types.add(11, 5, 8, "", "*-2");
		types.add(12, 5, 8, "", "*13");
		if (jvm) {
			jvmTypes();
		} else {
			types.add(13, 2, 24, "execenv", "s24jvmP:14,0,64;threadId:-3,64,64;next:12,128,64;;");
		}
		types.add(14, 5, 8, "", "*10");
		types.add(15, 8, 0, "ExecEnv", "13");

		at(JVM).putLong(VERSION).putInt(2).putInt(0).putLong(EE1);
		at(VERSION).put("J2RE 1.4.2 IBM sample\0".getBytes());
		at(EE1).putLong(JVM).putLong(1001).putLong(EE2);
		at(EE2).putLong(JVM).putLong(1002).putLong(0);
		if (jvm) {
			jvm();
		}
		typedefsZip = types.zip();
		if (typedefsZip.length > 0x1000) {
			typedefs = JVMDATA + 0x2000;
		}
		at(typedefs).put(typedefsZip);
		for (int i = 0; i < 0x1000; i += 4) {
			at(TEXT + i).putInt(0x90909090); // nop
		}

		thread(1001, STACK + 0x800, TEXT + 0x123, EE1,
			new String[] { "Sample.crash(Sample.java:20)", "Sample.main(Sample.java:12)" },
			new String[] { "crash", "JVM_Invoke", "main" });
		thread(1002, STACK + 0xc00, TEXT + 0x200, EE2,
			new String[] { "java/lang/Object.wait(Native Method)" },
			new String[] { "poll" });
	}

	public Region region(long start, int size, String module)
	{
		Region r = new Region();
		r.start = start;
		r.bytes = ByteBuffer.allocate(size).order(order);
		r.module = module;
		regions.add(r);
		return r;
	}

	/**
	 * @return the bytes of the region holding addr, positioned at addr
	 */
	public ByteBuffer at(long addr)
	{
		for (int i = 0; i < regions.size(); i++) {
			Region r = (Region)regions.elementAt(i);
			if (addr >= r.start && addr < r.start + r.bytes.capacity()) {
				r.bytes.position((int)(addr - r.start));
				return r.bytes;
			}
		}
		throw new IllegalArgumentException("no memory at 0x" + Long.toHexString(addr));
	}

	public SampleThread thread(long id, long sp, long pc, long ee, String[] javaFrames, String[] nativeFrames)
	{
		SampleThread t = new SampleThread();
		t.id = id;
		t.sp = sp;
		t.pc = pc;
		t.ee = ee;
		t.registerNames = new String[] { "RIP", "RSP", "RBP" };
		t.registerValues = new long[] { pc, sp, sp + 0x40 };
		t.javaFrames = javaFrames;
		t.nativeFrames = nativeFrames;
		threads.add(t);
		return t;
	}

	void jvmTypes()
	{
		types.nums.put("int", Integer.valueOf(-1));
		types.nums.put("char", Integer.valueOf(-2));
		types.nums.put("long", Integer.valueOf(-3));
		types.nums.put("short", Integer.valueOf(-4));
		types.add(-4, 1, 2, "short", "");
		types.nums.put("*char", Integer.valueOf(11));
		types.nums.put("*execenv", Integer.valueOf(12));
		types.nums.put("*Jvm", Integer.valueOf(14));
		types.nums.put("Jvm", Integer.valueOf(10));
		types.nums.put("execenv", Integer.valueOf(13));
		types.struct("Facade", "dataP:*char");
		types.struct("JvmFacade", "st:Facade dg:Facade cl:Facade lk:Facade");
		types.struct("Jvm", "fullVersion:*char threadCount:int eeList:*execenv facade:JvmFacade");
		types.struct("sys_thread", "mon_enter:*sys_mon state:int");
		types.struct("LkFlc", "thread_ident:long");
		types.struct("LkLk", "flc:LkFlc");
		types.struct("LkLocal", "lk:LkLk");
		types.struct("execenv", "jvmP:*Jvm threadId:long next:*execenv sys_thr:sys_thread lk_thread_local:LkLocal name:*char");
		types.struct("MwaitQueue", "head:*monitor_waiter");
		types.struct("sys_mon", "monitor_owner:*sys_thread mwait_queue:MwaitQueue");
		types.struct("monitor_waiter", "waiting_thread:*sys_thread next:*monitor_waiter");
		types.struct("infl_mon", "_sysmon:*sys_mon object:*char next:*infl_mon");
		types.struct("reg_mon", "mid:*sys_mon name:*char next:*reg_mon");
		types.struct("LKGlobal", "monitorsList:*reg_mon inflMonitors:*infl_mon");
		types.struct("chunk", "header:long next:*chunk");
		types.struct("STGlobal", "curHeapMin:*char curHeapMax:*char allocbits:*char freeList:*chunk freeTail:*chunk"
			+ " pinnedFreeList:*chunk pinnedFreeTail:*chunk real_heapbase:*char real_heaptop:*char MH_expansion_limit:*char"
			+ " real_MH_limit:*char real_TH_limit:*char MH_heapbase:*char MH_heaplimit:*char TH_heapbase:*char"
			+ " TH_heaplimit:*char mstackp:*char init_heap_size:int max_heap_size:int gcctr:int afctr:int overflowctr:int"
			+ " onlineCPUs:int gcThreadsChangeable:int gcHelpers:int gcHelpersTarget:int gcHelpersCeiling:int");
		types.struct("CLGlobal", "loadedClasses:*Hjava_lang_Class loadedSystemClasses:*Hjava_lang_Class"
			+ " loadedACSClasses:*Hjava_lang_Class classMirrors:*char");
		String cls = "name:*char super_name:*char superclass:*Hjava_lang_Class methods:*methodblock fields:*fieldblock"
			+ " methods_count:short fields_count:short instance_size:short static_variable_count:short major_version:int"
			+ " shared_class_id:int loader:*char static_variable_values:*char memory_table:*Hjava_lang_Class";
		types.struct("Classjava_lang_Class", cls);
		types.struct("MirroredClassData", cls);
		types.struct("Hjava_lang_Class", "methods:*char locknflags:long obj:Classjava_lang_Class");
		types.struct("Hjava_lang_Object", "methods:*Hjava_lang_Class locknflags:long obj:long");
		types.struct("MemberBlock", "clazz:*Hjava_lang_Class signature:*char name:*char access:short");
		types.struct("methodblock", "member:MemberBlock args_size:short nlocals:short code:*char");
		types.struct("fieldblock", "member:MemberBlock value:long shared_class_id:int");
		types.struct("committed_code", "mb:*methodblock start:long end:long left:*committed_code right:*committed_code");
		types.struct("RasData", "jitRas:*char avl_tree_root:*char");
		types.struct("RasRas", "data:RasData");
		types.struct("jvm_ras_t", "ras:RasRas");
		types.struct("jit_ras_t", "ras:RasRas");
		types.struct("UtTraceRecord", "sequence:long nextEntry:int");
		types.struct("DgTraceBuffer", "globalNext:*DgTraceBuffer record:UtTraceRecord");
		types.struct("TraceHeaderHdr", "eyecatcher:int length:int");
		types.struct("TraceFileHeader", "header:TraceHeaderHdr bufferSize:int");
		types.struct("DgData", "traceHeader:*TraceFileHeader traceGlobal:*DgTraceBuffer");
	}

	/** next free byte for strings in JVMDATA */
	long strings = JVMDATA + 0x1800;

	long string(String s)
	{
		long a = strings;
		at(a).put((s + "\0").getBytes());
		strings += s.length() + 1;
		return a;
	}

	/** writes value into the field (a dotted path) of the struct of that type at addr */
	public void set(long addr, String type, String path, long value)
	{
		int[] f = types.field(type, path);
		ByteBuffer b = at(addr + f[0]);
		switch (f[1]) {
		case 1: b.put((byte)value); break;
		case 2: b.putShort((short)value); break;
		case 4: b.putInt((int)value); break;
		default: b.putLong(value);
		}
	}

	void jvm()
	{
		region(JVMDATA, 0x4000, null);
		region(HEAP, 0x400, null);
		region(JIT, 0x100, null);
		long[] ees = { EE1, EE2 };
		String[] names = { "main", "Thread-1" };
		for (int i = 0; i < 2; i++) {
			set(ees[i], "execenv", "lk_thread_local.lk.flc.thread_ident", (1001L + i) << 16);
			set(ees[i], "execenv", "name", string(names[i]));
		}
		set(JVM, "Jvm", "facade.st.dataP", STGLOBAL);
		set(JVM, "Jvm", "facade.dg.dataP", DGDATA);
		set(JVM, "Jvm", "facade.cl.dataP", CLGLOBAL);
		set(JVM, "Jvm", "facade.lk.dataP", LKGLOBAL);

		// the heap: objects, and two free chunks on the free list
		String st = "STGlobal";
		String[] pnames = { "curHeapMin", "curHeapMax", "real_heapbase", "real_heaptop", "MH_heapbase", "MH_heaplimit",
			"MH_expansion_limit", "real_MH_limit", "TH_heapbase", "TH_heaplimit", "real_TH_limit" };
		long[] pvalues = { HEAP, HEAP + 0x400, HEAP, HEAP + 0x400, HEAP, HEAP + 0x400, HEAP + 0x400, HEAP + 0x400,
			HEAP + 0x400, HEAP + 0x400, HEAP + 0x400 };
		for (int i = 0; i < pnames.length; i++) {
			set(STGLOBAL, st, pnames[i], pvalues[i]);
		}
		set(STGLOBAL, st, "allocbits", ALLOCBITS);
		set(STGLOBAL, st, "freeList", FREE1);
		set(STGLOBAL, st, "freeTail", FREE2);
		set(STGLOBAL, st, "mstackp", JVMDATA + 0x3000);
		set(STGLOBAL, st, "init_heap_size", 0x400);
		set(STGLOBAL, st, "max_heap_size", 0x400);
		set(STGLOBAL, st, "gcctr", 3);
		set(STGLOBAL, st, "afctr", 2);
		set(STGLOBAL, st, "onlineCPUs", 2);
		set(STGLOBAL, st, "gcHelpers", 1);
		set(STGLOBAL, st, "gcHelpersTarget", 1);
		chunk(FREE1, 0x120, FREE2);
		chunk(FREE2, 0x1d0, 0);

		// classes: Sample -> java/lang/String -> java/lang/Object -> java/lang/Class on loadedClasses
		set(CLGLOBAL, "CLGlobal", "loadedClasses", CLS_SAMPLE);
		cls(CLS_OBJECT, "java/lang/Object", 0, CLS_CLASS, 16);
		cls(CLS_STRING, "java/lang/String", CLS_OBJECT, CLS_OBJECT, 32);
		cls(CLS_CLASS, "java/lang/Class", CLS_OBJECT, 0, 16);
		cls(CLS_SAMPLE, "Sample", CLS_OBJECT, CLS_STRING, 40);
		long block = JVMDATA + 0x600;
		int fb = types.size("fieldblock");
		field(block, CLS_STRING, "value", "[C", 0x02, 0);
		field(block + fb, CLS_STRING, "count", "I", 0x02, 12);
		set(CLS_STRING, "Hjava_lang_Class", "obj.fields", block);
		set(CLS_STRING, "Hjava_lang_Class", "obj.fields_count", 2);
		block += 2 * fb;
		long total = JVMDATA + 0x7f0;
		at(total).putLong(12345);
		field(block, CLS_SAMPLE, "name", "Ljava/lang/String;", 0x01, 0);
		field(block + fb, CLS_SAMPLE, "next", "LSample;", 0x02, 8);
		field(block + 2 * fb, CLS_SAMPLE, "count", "I", 0x02, 16);
		field(block + 3 * fb, CLS_SAMPLE, "total", "J", 0x0a, total);
		set(CLS_SAMPLE, "Hjava_lang_Class", "obj.fields", block);
		set(CLS_SAMPLE, "Hjava_lang_Class", "obj.fields_count", 4);
		set(CLS_SAMPLE, "Hjava_lang_Class", "obj.static_variable_count", 1);
		long run = JVMDATA + 0x780;
		set(run, "methodblock", "member.clazz", CLS_SAMPLE);
		set(run, "methodblock", "member.name", string("run"));
		set(run, "methodblock", "member.signature", string("()V"));
		set(run, "methodblock", "member.access", 0x01);
		set(run, "methodblock", "args_size", 1);
		set(run, "methodblock", "nlocals", 2);
		set(CLS_SAMPLE, "Hjava_lang_Class", "obj.methods", run);
		set(CLS_SAMPLE, "Hjava_lang_Class", "obj.methods_count", 1);

		// objects
		object(STRING, 0x28, CLS_STRING, 0);
		set(STRING + 8, "Hjava_lang_Object", "obj", CHARS + 8);
		at(STRING + 8 + 16 + 12).putInt(2);
		array(CHARS, 0x20, 5, 2, 0);
		at(CHARS + 8 + 16).putChar('h').putChar('i');
		object(SAMPLE, 0x30, CLS_SAMPLE, 0);
		at(SAMPLE + 8 + 16).putLong(STRING + 8).putLong(SAMPLE2 + 8).putInt(7);
		array(OBJARRAY, 0x30, 0, 3, CLS_OBJECT);
		at(OBJARRAY + 8 + 16).putLong(STRING + 8).putLong(0).putLong(SAMPLE + 8);
		array(INTARRAY, 0x20, 10, 2, 0);
		at(INTARRAY + 8 + 16).putInt(7).putInt(42);
		object(LOCKED, 0x18, CLS_OBJECT, 0);
		object(SAMPLE2, 0x30, CLS_SAMPLE, 0);
		at(SAMPLE2 + 8 + 16).putLong(0).putLong(0).putInt(8);

		// monitors: main owns the inflated monitor of the object at LOCKED, Thread-1 waits on it;
		// Thread-1 owns the registered monitor "Sample lock" and main enters it, Thread-1 enters the first
		set(LKGLOBAL, "LKGlobal", "inflMonitors", INFLMON);
		set(LKGLOBAL, "LKGlobal", "monitorsList", REGMON);
		set(INFLMON, "infl_mon", "_sysmon", MON1);
		set(INFLMON, "infl_mon", "object", LOCKED + 8);
		set(REGMON, "reg_mon", "mid", MON2);
		set(REGMON, "reg_mon", "name", string("Sample lock"));
		int sysThr = types.field("execenv", "sys_thr")[0];
		set(MON1, "sys_mon", "monitor_owner", EE1 + sysThr);
		set(MON1, "sys_mon", "mwait_queue.head", JVMDATA + 0x420);
		set(JVMDATA + 0x420, "monitor_waiter", "waiting_thread", EE2 + sysThr);
		set(MON2, "sys_mon", "monitor_owner", EE2 + sysThr);
		set(EE1, "execenv", "sys_thr.mon_enter", MON2);
		set(EE2, "execenv", "sys_thr.mon_enter", MON1);

		// JIT: jvm_ras_t -> (jit_ras_t *) -> jit_ras_t -> (committed_code *) -> committed_code
		jvmRas = JVMRAS;
		set(JVMRAS, "jvm_ras_t", "ras.data.jitRas", JVMRAS + 0x20);
		at(JVMRAS + 0x20).putLong(JVMRAS + 0x10);
		set(JVMRAS + 0x10, "jit_ras_t", "ras.data.avl_tree_root", JVMRAS + 0x28);
		at(JVMRAS + 0x28).putLong(CODE);
		set(CODE, "committed_code", "mb", run);
		set(CODE, "committed_code", "start", JIT);
		set(CODE, "committed_code", "end", JIT + 0x80);

		// trace: three buffers on the global chain, not in sequence order
		long header = DGDATA + 0x20;
		int bufferSize = 64;
		set(DGDATA, "DgData", "traceHeader", header);
		at(header).put("UTTH".getBytes());
		set(header, "TraceFileHeader", "header.length", types.size("TraceFileHeader"));
		set(header, "TraceFileHeader", "bufferSize", bufferSize);
		long[] seq = { 2, 1, 3 };
		String[] entries = { "st.4 Allocation failure", "dg.1 JVM started", "lk.2 Monitor contended" };
		long next = 0;
		for (int i = 2; i >= 0; i--) {
			long buf = DGDATA + 0x40 + i * 0x50;
			set(buf, "DgTraceBuffer", "globalNext", next);
			set(buf, "DgTraceBuffer", "record.sequence", seq[i]);
			int off = types.field("DgTraceBuffer", "record")[0] + types.size("UtTraceRecord");
			at(buf + off).put(entries[i].getBytes());
			next = buf;
		}
		set(DGDATA, "DgData", "traceGlobal", next);
	}

	void chunk(long addr, long size, long next)
	{
		set(addr, "chunk", "header", size);
		set(addr, "chunk", "next", next);
	}

	/** an allocated chunk: its size, and its bit in the alloc bits (one per 8 bytes, high bit first) */
	void allocated(long chunk, long size)
	{
		at(chunk).putLong(size);
		int bit = (int)((chunk - HEAP) / 8);
		ByteBuffer b = at(ALLOCBITS + bit / 8);
		b.put(b.position(), (byte)(b.get(b.position()) | (0x80 >> (bit % 8))));
	}

	void object(long chunk, long size, long cls, long lock)
	{
		allocated(chunk, size);
		set(chunk + 8, "Hjava_lang_Object", "methods", cls);
		set(chunk + 8, "Hjava_lang_Object", "locknflags", lock);
	}

	/** an array: flags (array bit, type code) and length, the element class, then the elements */
	void array(long chunk, long size, int typeCode, int length, long cls)
	{
		allocated(chunk, size);
		at(chunk + 8).putInt(2 | (typeCode << 3)).putInt(length).putLong(cls);
	}

	void cls(long handle, String name, long superclass, long next, int instanceSize)
	{
		String h = "Hjava_lang_Class";
		set(handle, h, "methods", CLS_CLASS);
		set(handle, h, "obj.name", string(name));
		if (superclass != 0) {
			set(handle, h, "obj.superclass", superclass);
			set(handle, h, "obj.super_name", string("java/lang/Object"));
		}
		set(handle, h, "obj.instance_size", instanceSize);
		set(handle, h, "obj.major_version", 0x2e);
		set(handle, h, "obj.memory_table", next);
	}

	void field(long block, long cls, String name, String signature, int access, long value)
	{
		set(block, "fieldblock", "member.clazz", cls);
		set(block, "fieldblock", "member.name", string(name));
		set(block, "fieldblock", "member.signature", string(signature));
		set(block, "fieldblock", "member.access", access);
		set(block, "fieldblock", "value", value);
	}
}
