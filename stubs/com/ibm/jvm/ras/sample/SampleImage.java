package com.ibm.jvm.ras.sample;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Stand-in for what a JVM leaves in its process for the image provider, added to the sample
 * process: the C environment (environ, reached from the RAS anchor at jvmRas+24+3 words) and,
 * with -jvm, the JVM's control blocks as the image provider reads them (its own Jvm and execenv
 * types in place of the sample's):
 * <pre>
 * RT   0x60000000-0x60002fff  Jvm globals, execenvs, thread objects, classes, monitors, trace buffers,
 *                             JIT tree and code, Java stacks, strings
 * HEAP 0x61000000-0x610003ff  the middleware heap: a String, a char[], two Samples, an Object[],
 *                             an Object whose lock is inflated, a free chunk
 * </pre>
 * main owns the inflated monitor of that Object and Thread-1 enters it; Thread-1 owns the
 * registered monitor "Sample lock" and main waits on it.
 * Usage: java com.ibm.jvm.ras.sample.SampleImage [-jvm|-types] &lt;file&gt; (-types: the JVMSYMS file of
 * the JVM's C types)
 */
public class SampleImage
{
	/** where the RAS anchor goes when the process has no JVM, and the environment strings */
	public static final long RAS = SampleProcess.DATA + 0x800, ENVIRON = SampleProcess.DATA + 0x900;

	public static void main(String[] args) throws IOException
	{
		boolean jvm = args.length == 2 && args[0].equals("-jvm"), types = args.length == 2 && args[0].equals("-types");
		if (args.length != (jvm || types ? 2 : 1)) {
			System.err.println("Usage: java com.ibm.jvm.ras.sample.SampleImage [-jvm|-types] <file>");
			System.exit(1);
		}
		if (types) {
			FileOutputStream out = new FileOutputStream(args[1]);
			out.write(process(true).types.jvmsyms());
			out.close();
		} else {
			SampleSdff.write(process(jvm), args[args.length - 1]);
		}
		System.out.println("Wrote " + args[args.length - 1]);
	}

	public static SampleProcess process(boolean jvm) throws IOException
	{
		SampleProcess p = new SampleProcess();
		p.jvmRas = RAS;
		environment(p);
		if (jvm) {
			new SampleImage(p, false).jvm();
		}
		return p;
	}

	public static final long RT = 0x60000000L, HEAP = 0x61000000L;
	/** with the system heap's extent and its Object at EXTENT+0x28 */
	public static final long JVM = RT, STGLOBAL = RT + 0x100, EXTENT = RT + 0x200, LKDATA = RT + 0x240,
		MICB = RT + 0x280, CLDATA = RT + 0x2c0, SHADOW = RT + 0x300, BUCKETS = RT + 0x400, EE1 = RT + 0x800,
		EE2 = RT + 0x900, THREADS = RT + 0xa00, MON1 = RT + 0xb00, MON2 = RT + 0xb40, WAITER = RT + 0xb80,
		INFLMON = RT + 0xbc0, REGMON = RT + 0xc00, REGHEAD = RT + 0xc40, DGDATA = RT + 0xc80, FRAME = RT + 0xd00,
		TRACE = RT + 0xd40, JIT = RT + 0xdc0, JSTACKS = RT + 0xe40, CODE = RT + 0xec0, CPOOL = RT + 0xf00, CLASSES = RT + 0x1000,
		ALLOCBITS = RT + 0x2000, STRINGS = RT + 0x2400;
	/** objects (each one word after its chunk's length) */
	public static final long STRING = HEAP + 8, CHARS = HEAP + 0x30, SAMPLE1 = HEAP + 0x50, SAMPLE2 = HEAP + 0x80,
		OBJARRAY = HEAP + 0xb0, LOCKED = HEAP + 0xe0, FREE = HEAP + 0xf8;

	SampleProcess p;
	SampleTypes t;
	long strings = STRINGS, classes = CLASSES;
	/** pointer size, and the bounds of the middleware heap (its chunks are multiples of 8) */
	int w;
	long heap, limit;
	/** the sys_mon field names are z/OS's */
	boolean zos;

	/**
	 * @param p the process; its pointer size, byte order and types (empty, or those of
	 *  new SampleProcess()) are the JVM's
	 */
	SampleImage(SampleProcess p, boolean zos)
	{
		this.p = p;
		this.t = p.types;
		this.zos = zos;
		w = p.pointerSize;
		heap = STRING - w;
		limit = HEAP + 0x3f8 + w;
	}

	/** replaces the sample's Jvm and execenv types by the ones below and lays out the JVM */
	void jvm() throws IOException
	{
		String[] nums = { "int", "-1", "char", "-2", "long", "-3", "short", "-4", "*char", "11", "*execenv", "12",
			"execenv", "13", "*Jvm", "14", "Jvm", "10" };
		// types of new SampleProcess(): the built-ins, its pointer types (11, 12, 14) and the
		// Jvm (10) and execenv (13) that are replaced here
		boolean fresh = t.records.isEmpty();
		if (fresh) {
			t.add(-1, 1, 4, "int", "");
			t.add(-2, 1, 1, "char", "");
			t.add(-3, 1, 8, "long", "");
		}
		for (int i = t.records.size() - 1; i >= 0; i--) {
			int num = ((int[])t.records.elementAt(i))[0];
			if (num == 10 || num == 13) {
				t.records.removeElementAt(i);
				t.names.removeElementAt(i);
				t.stabs.removeElementAt(i);
			}
		}
		t.add(-4, 1, 2, "short", "");
		for (int i = 0; i < (fresh ? 8 : nums.length); i += 2) {
			t.nums.put(nums[i], Integer.valueOf(nums[i + 1]));
		}
		String word = (w == 8) ? "long" : "int", ptrs9 = "", aptrs9 = "";
		for (int i = 1; i < 9; i++) {
			ptrs9 += " p" + i + ":" + word;
			aptrs9 += " a" + i + ":" + word;
		}
		t.struct("HArrayOfChar", "length:int pad:int");
		t.struct("Classjava_lang_Thread", "name:*HArrayOfChar");
		t.struct("Hjava_lang_Thread", "methods:*char locknflags:int obj:Classjava_lang_Thread");
		t.struct("Classjava_lang_String", "value:*HArrayOfChar count:int offset:int");
		t.struct("Hjava_lang_String", "methods:*char locknflags:int obj:Classjava_lang_String");
		t.struct("sys_thread", "mon_enter:*sys_mon state:int java_priority:int");
		t.struct("JavaFrame", "prev:*JavaFrame current_method:*methodblock lastpc:*char vars:*int");
		t.struct("TcTcb", "cache_block:*char cache_size:int cache_orig_size:int");
		t.struct("AllocCacheC", "tc:TcTcb");
		t.struct("AllocCache", "c:AllocCacheC");
		t.struct("LkFlc", "thread_ident:int");
		t.struct("LkLk", "flc:LkFlc");
		t.struct("LkLocal", "lk:LkLk");
		t.struct("JavaStack", "end_data:*char next:*JavaStack");
		t.struct("execenv", "jvmP:*Jvm alloc_cache:AllocCache thread:*Hjava_lang_Thread initial_stack:*JavaStack"
			+ " isSleeping:int sys_thr:sys_thread lk_thread_local:LkLocal current_frame:*JavaFrame exception:*char");
		t.struct("heap_extent_info", "base:*char limit:*char prev:*heap_extent_info");
		t.struct("StJab", "system_heap_this_extent:*heap_extent_info system_heap_next:*char");
		t.struct("STGlobal", "TH_heapbase:*char TH_heaplimit:*char curHeapMin:*char curHeapMax:*char allocbits:*char"
			+ " allocmax:*char markbits:*char markmax:*char random1:int random2:int st_jab:StJab verbosegc_buffer:*char");
		t.struct("TraceHeaderHdr", "eyecatcher:int length:int");
		t.struct("TraceFileHeader", "header:TraceHeaderHdr bufferSize:int");
		t.struct("UtTraceRecord", "sequence:long");
		t.struct("DgTraceBuffer", "globalNext:*DgTraceBuffer record:UtTraceRecord");
		t.struct("DgData", "utGlobalDataP:*char traceHeader:*TraceFileHeader traceGlobal:*DgTraceBuffer");
		t.struct("RasData", "jitRas:*char avl_tree_root:*char");
		t.struct("RasRas", "data:RasData");
		t.struct("jvm_ras_t", "ras:RasRas");
		t.struct("jit_ras_t", "ras:RasRas");
		// the monitor's owner, entry count, queue head and its waiters' thread and next fields
		String[] mon = zos ? new String[] { "monitor_owner", "monitor_usecount", "enter_waitq.queue", "condq", "thread", "Next" }
			: new String[] { "monitor_owner", "entry_count", "mwait_queue.head", "monitor_waiter", "waiting_thread", "next" };
		String queue = mon[2].substring(0, mon[2].indexOf('.')), head = mon[2].substring(queue.length() + 1);
		t.struct("Queue", head + ":*" + mon[3]);
		t.struct("sys_mon", mon[0] + ":*sys_thread " + mon[1] + ":int " + queue + ":Queue");
		t.struct(mon[3], mon[4] + ":*sys_thread " + mon[5] + ":*" + mon[3]);
		t.struct("infl_mon", "_sysmon:*sys_mon object:*char next:*infl_mon");
		t.struct("reg_mon", "name:*char mid:*sys_mon next:*reg_mon");
		t.struct("Micb", "count:int table:*char");
		t.struct("_lkgldata", "reg:*char micb:Micb");
		t.struct("ClassCacheTable", "utf8_bucket:*char");
		t.struct("ClassLoaderShadow", "loader:*char loadedCount:long cache:ClassCacheTable next:*ClassLoaderShadow");
		t.struct("ClassCacheEntry", "next:*ClassCacheEntry cb:*Hjava_lang_Class");
		t.struct("ClData", "class_loader_shadows:*ClassLoaderShadow system_loader_shadow:*ClassLoaderShadow");
		t.struct("MirroredClassData", "loader:*char");
		t.struct("Classjava_lang_Class", "name:*char superclass:*Hjava_lang_Class fields:*fieldblock methods:*methodblock"
			+ " implements:*char constantpool:*char array_of_me:*Hjava_lang_Class fields_count:short methods_count:short"
			+ " implements_count:short access:short constantpool_count:short shared_class_id:int mirrored_data:MirroredClassData");
		t.struct("cp_item_type", "type:*char i:int utf8String:*char str:*char clazz:*Hjava_lang_Class");
		t.struct("Hjava_lang_Class", "methods:*char locknflags:long obj:Classjava_lang_Class");
		t.struct("MemberBlock", "clazz:*Hjava_lang_Class flags:short signature:*char name:*char access:short");
		t.struct("FieldValue", "nonshared_static:*char shared_static_offset:int instance_offset:int");
		t.struct("fieldblock", "member:MemberBlock value:FieldValue shared_class_id:int");
		t.struct("JitData", "CompiledCodeFlags:int");
		t.struct("Xe", "jit_data:JitData");
		t.struct("methodblock", "member:MemberBlock xe:Xe code:*char code_length:short");
		t.struct("committed_code", "left:*committed_code right:*committed_code mb:*methodblock start:*char end:*char");
		t.struct("ClassTables", "primitive_classes:long" + ptrs9 + " primitive_array_classes:long" + aptrs9);
		t.struct("MirroredDataMap", "static_variable_mirrors:*char");
		t.struct("ClFacade", "dataP:*ClData class_tables:ClassTables mirrored_data_map:MirroredDataMap");
		t.struct("StFacade", "dataP:*STGlobal");
		t.struct("DgFacade", "dataP:*DgData");
		t.struct("LkFacade", "dataP:*_lkgldata");
		t.struct("JvmFacade", "st:StFacade dg:DgFacade cl:ClFacade lk:LkFacade");
		t.struct("Jvm", "fullVersion:*char facade:JvmFacade");
		p.region(RT, 0x3000, null);
		p.region(HEAP, 0x400, null);

		set(JVM, "Jvm", "fullVersion", SampleProcess.VERSION);
		set(JVM, "Jvm", "facade.st.dataP", STGLOBAL);
		set(JVM, "Jvm", "facade.dg.dataP", DGDATA);
		set(JVM, "Jvm", "facade.cl.dataP", CLDATA);
		set(JVM, "Jvm", "facade.lk.dataP", LKDATA);
		// the middleware heap; the system heap (one extent) and the transient heap are empty
		String st = "STGlobal";
		set(STGLOBAL, st, "curHeapMin", heap);
		set(STGLOBAL, st, "curHeapMax", limit);
		set(STGLOBAL, st, "TH_heapbase", limit);
		set(STGLOBAL, st, "TH_heaplimit", limit);
		set(STGLOBAL, st, "allocbits", ALLOCBITS);
		set(STGLOBAL, st, "allocmax", ALLOCBITS + 0x20);
		set(STGLOBAL, st, "markbits", ALLOCBITS);
		set(STGLOBAL, st, "markmax", ALLOCBITS + 0x20);
		set(STGLOBAL, st, "verbosegc_buffer", string("<GC(1): freed 48 bytes in 1 ms>"));

		// classes, found through the system loader's class cache
		long object = cls("java/lang/Object", 0, 0, null, null);
		long objects = cls("[Ljava/lang/Object;", object, 0, null, null);
		set(object, "Hjava_lang_Class", "obj.array_of_me", objects);
		long chars = cls("[C", object, 0, null, null);
		set(JVM, "Jvm", "facade.cl.class_tables.primitive_array_classes", 0); // slot 0: none
		ptr(JVM + t.field("Jvm", "facade.cl.class_tables.primitive_array_classes")[0] + 3 * w, chars);
		long string = cls("java/lang/String", object, 0x11, new String[] { "value:[C:0", "count:I:" + w }, null);
		long sample = cls("Sample", object, 0x01, new String[] { "name:Ljava/lang/String;:0", "next:LSample;:" + w,
			"count:I:" + Integer.toHexString(2 * w), "static total:J:" + Long.toHexString(RT + 0x7f0) },
			new String[] { "run:()V", "main:([Ljava/lang/String;)V" });
		long threadClass = cls("java/lang/Thread", object, 0x01, null, null);
		// the component of Object[] (item 3 of its constant pool) and of char[] (primitive class 3)
		set(objects, "Hjava_lang_Class", "obj.constantpool", CPOOL);
		set(objects, "Hjava_lang_Class", "obj.constantpool_count", 4);
		int item = t.size("cp_item_type");
		set(CPOOL, "cp_item_type", "type", CPOOL + 4 * item);
		p.at(CPOOL + 4 * item + 3).put((byte)0x87); // a resolved class
		set(CPOOL + 3 * item, "cp_item_type", "clazz", object);
		ptr(JVM + t.field("Jvm", "facade.cl.class_tables.primitive_classes")[0] + 3 * w, cls("char", 0, 0x411, null, null));
		p.at(RT + 0x7f0).putLong(12345);
		// main's current Java frame is in Sample.run (SVC dumps; SDFF files list the frames)
		set(EE1, "execenv", "current_frame", FRAME);
		set(FRAME, "JavaFrame", "current_method", methods);
		// Sample.run is jitted: jvm_ras_t -> (jit_ras_t *) -> jit_ras_t -> (committed_code *) -> committed_code
		set(methods, "methodblock", "xe.jit_data.CompiledCodeFlags", 1);
		set(p.jvmRas, "jvm_ras_t", "ras.data.jitRas", JIT);
		ptr(JIT, JIT + 0x10);
		set(JIT + 0x10, "jit_ras_t", "ras.data.avl_tree_root", JIT + 8);
		ptr(JIT + 8, JIT + 0x20);
		set(JIT + 0x20, "committed_code", "mb", methods);
		set(JIT + 0x20, "committed_code", "start", CODE);
		set(JIT + 0x20, "committed_code", "end", CODE + 0x40);
		// trace: two buffers on the global chain, the later one first
		set(DGDATA, "DgData", "traceHeader", DGDATA + 0x20);
		set(DGDATA + 0x20, "TraceFileHeader", "header.length", t.size("TraceFileHeader"));
		set(DGDATA + 0x20, "TraceFileHeader", "bufferSize", 0x20);
		set(DGDATA, "DgData", "traceGlobal", TRACE);
		for (int i = 0; i < 2; i++) {
			long buf = TRACE + 0x40 * i;
			set(buf, "DgTraceBuffer", "globalNext", i == 0 ? buf + 0x40 : 0);
			set(buf, "DgTraceBuffer", "record.sequence", 2 - i);
			p.at(buf + t.field("DgTraceBuffer", "record")[0] + t.size("UtTraceRecord")).put((i == 0 ? "gc 1 done" : "vm started").getBytes());
		}
		long[] all = { object, objects, chars, string, sample, threadClass };
		// the system heap: one extent holding one Object
		set(STGLOBAL, st, "st_jab.system_heap_this_extent", EXTENT);
		set(STGLOBAL, st, "st_jab.system_heap_next", EXTENT + 0x38);
		set(EXTENT, "heap_extent_info", "base", EXTENT + 0x20);
		set(EXTENT, "heap_extent_info", "limit", EXTENT + 0x38);
		ptr(EXTENT + 0x20, 0x18);
		ptr(EXTENT + 0x20 + w, object + 0x80);
		set(CLDATA, "ClData", "class_loader_shadows", SHADOW);
		set(CLDATA, "ClData", "system_loader_shadow", SHADOW);
		set(SHADOW, "ClassLoaderShadow", "loadedCount", all.length);
		set(SHADOW, "ClassLoaderShadow", "cache.utf8_bucket", BUCKETS);
		for (int i = 0; i < all.length; i++) {
			long entry = BUCKETS + 0x340 + 16 * i;
			set(entry, "ClassCacheEntry", "cb", all[i]);
			ptr(BUCKETS + w * (7 * i), entry);
		}

		// the heap
		object(STRING, 0x28, string, 0);
		ptr(STRING + 2 * w, CHARS);
		p.at(STRING + 3 * w).putInt(2);
		array(CHARS, 0x20, 5, 2);
		p.at(CHARS + 2 * w).putChar('h').putChar('i');
		object(SAMPLE1, 0x30, sample, 0);
		ptr(SAMPLE1 + 2 * w, STRING);
		ptr(SAMPLE1 + 3 * w, SAMPLE2);
		p.at(SAMPLE1 + 4 * w).putInt(7);
		object(SAMPLE2, 0x30, sample, 0);
		p.at(SAMPLE2 + 4 * w).putInt(8);
		array(OBJARRAY, 0x30, 2, 2);
		ptr(OBJARRAY + 2 * w, SAMPLE1);
		ptr(OBJARRAY + 3 * w, STRING);
		ptr(OBJARRAY + 4 * w, object);
		object(LOCKED, 0x18, object, 0x80000100L); // inflated, monitor index 1
		ptr(FREE - w, limit - (FREE - w));

		// threads
		long[] ees = { EE1, EE2 };
		String[] names = { "main", "Thread-1" };
		for (int i = 0; i < 2; i++) {
			SampleProcess.SampleThread thread = (SampleProcess.SampleThread)p.threads.elementAt(i);
			thread.ee = ees[i];
			long tobj = THREADS + 0x80 * i, name = tobj + 0x40;
			set(ees[i], "execenv", "jvmP", JVM);
			set(ees[i], "execenv", "thread", tobj);
			set(tobj, "Hjava_lang_Thread", "methods", threadClass + 0x80);
			set(ees[i], "execenv", "initial_stack", JSTACKS + 0x40 * i);
			set(JSTACKS + 0x40 * i, "JavaStack", "end_data", JSTACKS + 0x40 * i + 0x40);
			set(ees[i], "execenv", "sys_thr.java_priority", 5 + i);
			set(ees[i], "execenv", "lk_thread_local.lk.flc.thread_ident", (i + 1) << 16);
			set(tobj, "Hjava_lang_Thread", "obj.name", name);
			ptr(name, names[i].length());
			for (int c = 0; c < names[i].length(); c++) {
				p.at(name + 2 * w + 2 * c).putChar(names[i].charAt(c));
			}
		}
		// monitors
		long sysThr1 = EE1 + t.field("execenv", "sys_thr")[0], sysThr2 = EE2 + t.field("execenv", "sys_thr")[0];
		set(MICB, "Micb", "count", 2);
		set(MICB, "Micb", "table", MICB + 0x10);
		ptr(MICB + 0x10 + w, INFLMON);
		set(LKDATA, "_lkgldata", "micb.count", 2);
		set(LKDATA, "_lkgldata", "micb.table", MICB + 0x10);
		set(LKDATA, "_lkgldata", "reg", REGHEAD);
		ptr(REGHEAD, REGMON);
		set(INFLMON, "infl_mon", "_sysmon", MON1);
		set(INFLMON, "infl_mon", "object", LOCKED);
		set(MON1, "sys_mon", mon[0], sysThr1);
		set(MON1, "sys_mon", mon[1], 1);
		set(EE2, "execenv", "sys_thr.mon_enter", MON1);
		set(REGMON, "reg_mon", "name", string("Sample lock"));
		set(REGMON, "reg_mon", "mid", MON2);
		set(MON2, "sys_mon", mon[0], sysThr2);
		set(MON2, "sys_mon", mon[2], WAITER);
		set(WAITER, mon[3], mon[4], sysThr1);

		p.typedefsZip = t.zip();
		p.at(p.typedefs).put(p.typedefsZip);
	}

	void ptr(long addr, long value)
	{
		if (w == 8) {
			p.at(addr).putLong(value);
		} else {
			p.at(addr).putInt((int)value);
		}
	}

	void set(long addr, String type, String path, long value)
	{
		p.set(addr, type, path, value);
	}

	long string(String s)
	{
		long a = strings;
		p.at(a).put((s + "\0").getBytes());
		strings += s.length() + 1;
		return a;
	}

	/**
	 * A class block, its method table and constant pool, with fields "name:signature:offset" (hex; for a static
	 * one, the address of its value) and methods "name:signature".
	 * @return the class block
	 */
	long cls(String name, long superclass, int access, String[] fields, String[] methods)
	{
		String h = "Hjava_lang_Class";
		long cb = classes, mt = cb + 0x80;
		classes += 0x100;
		ptr(mt + 8, cb);
		// a constant pool of one item, item 0 pointing at the (zero) type bytes
		set(cb, h, "obj.constantpool", mt + 0x20);
		set(cb, h, "obj.constantpool_count", 1);
		set(mt + 0x20, "cp_item_type", "type", mt + 0x60);
		set(cb, h, "methods", mt);
		set(cb, h, "obj.name", string(name));
		set(cb, h, "obj.superclass", superclass);
		set(cb, h, "obj.access", access);
		int fb = t.size("fieldblock"), mb = t.size("methodblock");
		if (fields != null) {
			long block = blocks;
			blocks += fb * fields.length;
			set(cb, h, "obj.fields", block);
			set(cb, h, "obj.fields_count", fields.length);
			for (int i = 0; i < fields.length; i++, block += fb) {
				boolean isStatic = fields[i].startsWith("static ");
				String[] f = fields[i].substring(isStatic ? 7 : 0).split(":");
				member(block, "fieldblock", cb, f[0], f[1], isStatic ? 0x0a : 0x02);
				// reference 2, two words 1 (a long or double, or a reference in 64 bits)
				boolean ref = "L[".indexOf(f[1].charAt(0)) >= 0;
				set(block, "fieldblock", "member.flags", (ref ? 2 : 0) | (ref && w == 8 || "JD".indexOf(f[1].charAt(0)) >= 0 ? 1 : 0));
				set(block, "fieldblock", isStatic ? "value.nonshared_static" : "value.instance_offset", Long.parseLong(f[2], 16));
			}
		}
		if (methods != null) {
			long block = this.methods = blocks;
			blocks += mb * methods.length;
			set(cb, h, "obj.methods", block);
			set(cb, h, "obj.methods_count", methods.length);
			for (int i = 0; i < methods.length; i++, block += mb) {
				String[] m = methods[i].split(":");
				member(block, "methodblock", cb, m[0], m[1], 0x01);
			}
		}
		return cb;
	}

	/** the next free method or field block, and the method blocks of the last class */
	long blocks = RT + 0x1800, methods;

	void member(long block, String type, long cb, String name, String signature, int access)
	{
		set(block, type, "member.clazz", cb);
		set(block, type, "member.name", string(name));
		set(block, type, "member.signature", string(signature));
		set(block, type, "member.access", access);
	}

	/**
	 * An allocated chunk: its length, and its bit in the alloc bits, one per 8 bytes of heap in
	 * 32-bit words (counted from the low bit of a little-endian word, the high bit of a big-endian
	 * one).
	 */
	void chunk(long obj, long size)
	{
		long chunk = obj - w;
		ptr(chunk, size);
		int bit = (int)((chunk - heap) / 8);
		ByteBuffer b = p.at(ALLOCBITS + bit / 32 * 4);
		int mask = (p.order == ByteOrder.LITTLE_ENDIAN) ? 1 << (bit % 32) : 0x80000000 >>> (bit % 32);
		b.putInt(b.position(), b.getInt(b.position()) | mask);
	}

	void object(long obj, long size, long cls, long lock)
	{
		chunk(obj, size);
		ptr(obj, cls + 0x80);
		p.at(obj + w).putInt((int)lock);
	}

	/** an array: its length, the flags (array bit, type code), the elements, then the element class */
	void array(long obj, long size, int typeCode, int length)
	{
		chunk(obj, size);
		ptr(obj, length);
		p.at(obj + w).putInt(2 | (typeCode << 3));
	}

	/** environ: a null-terminated array of "NAME=VALUE" strings, the command line among them */
	static void environment(SampleProcess p)
	{
		Vector vars = new Vector();
		for (int i = 0; i < p.environment.length; i++) {
			vars.add(p.environment[i]);
		}
		vars.add("IBM_JAVA_COMMAND_LINE=" + p.commandLine);
		long strings = ENVIRON + 8 * (vars.size() + 1);
		p.at(p.jvmRas + 24 + 3 * p.pointerSize).putLong(ENVIRON);
		for (int i = 0; i < vars.size(); i++) {
			p.at(ENVIRON + 8 * i).putLong(strings);
			p.at(strings).put((vars.elementAt(i) + "\0").getBytes());
			strings += ((String)vars.elementAt(i)).length() + 1;
		}
		p.at(ENVIRON + 8 * vars.size()).putLong(0);
	}
}
