/*
 * Tests the SDFF dump reader against a sample dump that SampleSdff writes once into a JUnit
 * temporary directory. The setup opens that file as the shared static dump and keeps its first
 * address space, and most tests walk these for processes, threads, stacks, modules, memory reads
 * and C type formatting. Other tests write small sections or altered copies with RandomAccessFile
 * and read them back through the section loaders. The CType lookups run after the CTypeFile built
 * from the dump's typedefs in the setup.
 */
package com.ibm.jvm.ras.dump.sdff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.dump.format.CTypeFile;
import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvModule;
import com.ibm.jvm.ras.dump.format.DvNativeFrame;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.sample.SampleProcess;
import com.ibm.jvm.ras.sample.SampleSdff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SDFFDumpTest
{
	/**
	 * Static, so JUnit makes one directory for the whole class, and the sample written in
	 * writeSample stays there for every test.
	 */
	@TempDir
	static File dir;
	static File file;
	/**
	 * Opened once in writeSample and shared by every test; as is its first address space.
	 */
	static SDFFDump dump;
	static DvAddressSpace as;

	/**
	 * Runs once before any test, so it must write the sample before opening it.
	 */
	@BeforeAll
	static void writeSample() throws IOException
	{
		file = new File(dir, "sdff.sample.dmp");
		// SampleSdff writes its sample dump to the path given as its first argument.
		SampleSdff.main(new String[] { file.getPath() });
		dump = new SDFFDump(file.getPath());
		as = dump.getAddressSpaces()[0];
		// The object is discarded, so this line is kept only for what the constructor does; the
		// CType.find and CTypeObject calls in the tests come after it.
		new CTypeFile(dump.getCTypedefs());
	}

	@Test
	void walksTheSample() throws Exception
	{
		assertEquals(3, dump.getSystemType());
		assertEquals(1, dump.getAddressSpaces().length);
		assertEquals(1, as.getProcesses().length);
		// The cast reaches commandLine, a field of SDFFProcess that the DvAddressSpace view does
		// not offer.
		SDFFProcess p = (SDFFProcess)as.getProcesses()[0];
		assertEquals("4711", p.id());
		assertEquals("java -Xmx64m Sample", p.commandLine);
		assertEquals("SIGSEGV", p.getSignal());
		assertArrayEquals(new String[] { "PATH=/usr/bin:/bin", "JAVA_HOME=/opt/java" }, p.getEnvData().getEnvironment());

		DvThread[] threads = p.getThreads();
		assertEquals(2, threads.length);
		// assertSame: the current thread must be the very object in the thread array, not an equal
		// copy.
		assertSame(threads[0], p.getCurrentThread());
		assertEquals("1002", threads[1].id());
		assertEquals(SampleProcess.EE2, threads[1].eeAddress().getAddressAsLong());
		// Register 1 of the first thread is named RSP, and its value lies below STACK + 0x1000,
		// the end of the range that readsOnlyInsideAMemoryRange probes.
		assertEquals("RSP", threads[0].getRegisters()[1].getName(0));
		assertEquals(SampleProcess.STACK + 0x800, threads[0].getRegisters()[1].getValue(0));
		assertEquals("Sample.main(Sample.java:12)", threads[0].getJavaStack().getFrame(1).getName());
		assertEquals(3, threads[0].getNativeStack().getNumFrames());
		assertEquals("JVM_Invoke", threads[0].getNativeStack().getFrame(1).getName());

		DvModule m = p.getLoaded().getModules()[0];
		assertEquals("libjvm.so", m.name());
		assertEquals(SampleProcess.TEXT, m.address().getAddressAsLong());

		// The Jvm struct at JVM holds a pointer to the version string at offset 0 and the thread
		// count 2 at offset 8; the Jvm dump below shows them as fullVersion and threadCount = 0x2.
		assertEquals(2, as.readInt(new DvAddress(SampleProcess.JVM + 8)));
		assertEquals(SampleProcess.VERSION, as.readPointer(new DvAddress(SampleProcess.JVM)).getAddressAsLong());
		// The expected text shows the format: "name @ address", then one indented line per field,
		// with integers and pointers in hex and the char field as text.
		assertEquals("execenv @ 0x10000300\n  jvmP = 0x10000100\n  threadId = 0x3e9\n  next = 0x10000340\n",
			new CTypeObject(CType.find("execenv"), new DvAddress(SampleProcess.EE1), as).toString());
		assertEquals("Jvm @ 0x10000100\n  fullVersion = J2RE 1.4.2 IBM sample\n  threadCount = 0x2\n"
			+ "  eeList = 0x10000300\n", new CTypeObject("Jvm", SampleProcess.JVM, as).toString());
	}

	@Test
	void readsOnlyInsideAMemoryRange() throws Exception
	{
		// A read near the range end is clipped: 16 bytes asked 4 bytes before the end give 4 bytes
		// back, while an int read needing 4 bytes with 2 or 0 left throws, as does any address in
		// no range.
		long end = SampleProcess.STACK + 0x1000;
		assertEquals(4, as.readBytes(end - 4, 16).length);
		assertThrows(DvAddressException.class, () -> as.readInt(new DvAddress(end - 2)));
		assertThrows(DvAddressException.class, () -> as.readInt(new DvAddress(end)));
		assertThrows(DvAddressException.class, () -> as.readBytes(0x20000000L, 1));
	}

	@Test
	void findsTypesByNameAndIndex() throws Exception
	{
		// ExecEnv resolves through getType to the same execenv type object.
		assertSame(CType.find("execenv"), CType.find("ExecEnv").getType());
		assertEquals("Jvm", CType.find(3).getName());
		assertEquals(16, CType.offsetof("execenv", "next", -1));
		// With no such field, offsetof returns its third argument, here -7.
		assertEquals(-7, CType.offsetof("execenv", "nosuchfield", -7));
		assertNull(CType.find("nosuchtype"));
		// The path follows the pointer in jvmP to the Jvm struct and reads its threadCount, 2.
		assertEquals(2, new CTypeObject("execenv", SampleProcess.EE1, as).getField("jvmP->threadCount").getValue());
	}

	@Test
	void refusesABadHeader() throws IOException
	{
		// A copy of the sample that differs in one header byte must be refused with an IOException
		// when opened.
		File bad = new File(dir, "bad.dmp");
		try (RandomAccessFile raf = new RandomAccessFile(bad, "rw"); RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] b = new byte[(int)in.length()];
			in.readFully(b);
			b[16] = 'X'; // eyecatcher SDFFHEAD
			raf.write(b);
		}
		assertThrows(IOException.class, () -> new SDFFDump(bad.getPath()));
	}

	@Test
	void offsetsAddressesAboveTheTopBit() throws Exception
	{
		// Offsets work on the address as unsigned: 0x8000000000000010 plus 8 gives
		// 0x8000000000000018, but 0xfffffffffffffff8 plus 16 would pass 2^64 and throws.
		DvAddress a = new DvAddress(0x8000000000000010L);
		a.offsetBy(8);
		assertEquals(0x8000000000000018L, a.getAddressAsLong());
		assertThrows(DvAddressException.class, () -> new DvAddress(0xfffffffffffffff8L).offsetBy(16));
	}

	@Test
	void stackSectionsWithANonAsciiFrameNameReadBack() throws Exception
	{
		// Frame 0's names hold é, two bytes in UTF-8, so their byte and character lengths differ;
		// the asserts check that frame 1, stored after them, still reads back.
		DvJavaFrame[] jframes = { new DvJavaFrame(), new DvJavaFrame() };
		DvNativeFrame[] nframes = { new DvNativeFrame(), new DvNativeFrame() };
		jframes[0].setName("Caf\u00e9.main".getBytes("UTF-8"));
		nframes[0].setName("caf\u00e9_init".getBytes("UTF-8"));
		jframes[1].setName("Sample.run".getBytes());
		nframes[1].setName("JVM_Invoke".getBytes());
		jframes[1].setPc(0x1234);
		nframes[1].setPc(0x5678);
		try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "stacks.sdff"), "rw")) {
			new SDFFJavaStack(jframes).printSdff(raf);
			// The Java section's length depends on the names, so the start of the native section
			// is taken from the file pointer after writing it.
			long native0 = raf.getFilePointer();
			new SDFFNativeStack(nframes).printSdff(raf);
			SDFFJavaStack js = SDFFJavaStack.loadFromFile(0, raf);
			SDFFNativeStack ns = SDFFNativeStack.loadFromFile(native0, raf);
			assertEquals("Sample.run", js.getFrame(1).getName());
			assertEquals(0x1234, js.getFrame(1).getPc());
			assertEquals("JVM_Invoke", ns.getFrame(1).getName());
			assertEquals(0x5678, ns.getFrame(1).getPc());
		}
	}

	@Test
	void loadedListWithMetadataHoldsOnlyItsModules() throws Exception
	{
		try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "loaded.sdff"), "rw")) {
			// 72 bytes: this length long, the eyecatcher, three longs ending with 9, the length of
			// libjvm.so, the name padded with NULs to 16, an 8-byte metadata tag and one more
			// long; the loader must return just the one module.
			raf.writeLong(8 + 8 + 24 + 16 + 8 + 8);
			raf.write("LOADED  ".getBytes());
			raf.writeLong(SampleProcess.TEXT);
			raf.writeLong(0x1000);
			raf.writeLong(9);
			raf.write("libjvm.so\0\0\0\0\0\0\0".getBytes());
			raf.write("metadata".getBytes());
			raf.writeLong(8);
			raf.write(new byte[64]); // the next section
			DvModule[] modules = SDFFLoaded.loadFromFile(0, raf).getModules();
			assertEquals(1, modules.length);
			assertEquals("libjvm.so", modules[0].name());
		}
	}
}
