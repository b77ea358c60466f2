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
		region(DATA, 0x2000, null);
		region(STACK, 0x1000, null);
		region(TEXT, 0x1000, "libjvm.so");

		types.add(-1, 1, 4, "int", "");
		types.add(-2, 1, 1, "char", "");
		types.add(-3, 1, 8, "long", "");
		types.add(10, 2, 24, "Jvm", "s24fullVersion:11,0,64;threadCount:-1,64,32;eeList:12,128,64;;");
		types.add(11, 5, 8, "", "*-2");
		types.add(12, 5, 8, "", "*13");
		types.add(13, 2, 24, "execenv", "s24jvmP:14,0,64;threadId:-3,64,64;next:12,128,64;;");
		types.add(14, 5, 8, "", "*10");
		types.add(15, 8, 0, "ExecEnv", "13");

		at(JVM).putLong(VERSION).putInt(2).putInt(0).putLong(EE1);
		at(VERSION).put("J2RE 1.4.2 IBM sample\0".getBytes());
		at(EE1).putLong(JVM).putLong(1001).putLong(EE2);
		at(EE2).putLong(JVM).putLong(1002).putLong(0);
		typedefsZip = types.zip();
		at(TYPEDEFS).put(typedefsZip);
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
}
