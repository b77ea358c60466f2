/*
 * Types the plug-in commands into the console on a sample SDFF dump written with the -jvm option
 * and checks their output. The commands cover control-block formats, class and object lists, locks
 * and deadlocks, jitted methods, trace extraction and paging, heap dumps to a file and to a
 * socket, and storage reports; the class helpers are also called directly. console runs
 * DvConsole.main with stdin and stdout redirected and restored afterwards. variant writes a
 * changed SampleProcess to its own file, so a test can alter one field without touching the shared
 * dump. Settings such as WorkDir, HD_PORT and DvTraceFmtPlugin.savedFileName are static and carry
 * over between tests, so a test that depends on one sets it first.
 */
package com.ibm.jvm.ras.dump.plugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.sample.SampleProcess;
import com.ibm.jvm.ras.sample.SampleSdff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in commands, typed into the viewer's console on the sample dump with a JVM.
 */
class PluginCommandsTest
{
	@TempDir
	static File dir;
	static File dump;

	@BeforeAll
	static void writeSample() throws Exception
	{
		dump = new File(dir, "sdff.sample.dmp");
		SampleSdff.main(new String[] { "-jvm", dump.getPath() });
	}

	/**
	 * @return what the console prints for the command lines on the dump
	 */
	static String console(File dumpFile, String lines) throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(lines.getBytes()));
			System.setOut(new PrintStream(bytes, true));
			// Only stdout is captured; anything written to stderr still reaches the real stream.
			DvConsole.main(new String[] { dumpFile.getPath() });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return bytes.toString();
	}

	static File variant(String name, SampleProcess p) throws Exception
	{
		File f = new File(dir, name);
		SampleSdff.write(p, f.getPath());
		return f;
	}

	/**
	 * Checks each part on its own and, on failure, shows the missing part together with the whole
	 * text.
	 */
	static void assertHas(String text, String... parts)
	{
		for (int i = 0; i < parts.length; i++) {
			assertTrue(text.contains(parts[i]), "no \"" + parts[i] + "\" in:\n" + text);
		}
	}

	@Test
	void formatsExecenvJvmAndStGlobal() throws Exception
	{
		// The three format commands run in one session; loaded_classes must hold the address of
		// SampleProcess's Sample class.
		assertHas(console(dump, "for ee\nfor jvm\nfor stg\n"), "thread_ident = 0x3e90000", "name = main",
			"loaded_classes = 0x" + Long.toHexString(SampleProcess.CLS_SAMPLE), "curHeapMin = 0x30000000", "freeTail = 0x30000230");
	}

	@Test
	void listsClassesAndTheirDetails() throws Exception
	{
		String out = console(dump, "dis cls\ndis cls Sample\n");
		// Covers both the list of all classes and the details of one, including method and field
		// entries and a field's stored value.
		assertHas(out, " 4 classes:", "@0x20000d80  Sample", "@0x20000d00  java/lang/Class", "Method Block #1 : run",
			" Field #3 @0x200006c0 : count", "offset 0x10 (I)", " Field #4 @0x200006f0 : total", "     12345",
			"Access flags:private static");
	}

	@Test
	void stopsTheClassListAtACircularEntry() throws Exception
	{
		SampleProcess p = new SampleProcess(true);
		// Pointing java/lang/Class's obj.memory_table at the String class makes the class walk
		// meet an entry it has already seen.
		p.set(SampleProcess.CLS_CLASS, "Hjava_lang_Class", "obj.memory_table", SampleProcess.CLS_STRING);
		File f = variant("sdff.circular.dmp", p);
		// The preemptive timeout fails a walk that never ends within 30 seconds instead of hanging
		// the build; the list must still hold the 4 classes.
		String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> console(f, "dis cls\n"));
		assertHas(out, " Circularity detected creating class table ", " 4 classes:");
	}

	@Test
	void summarisesTheObjectsOfTheHeap() throws Exception
	{
		String out = console(dump, "dis heap\ndis obj\ndis obj Sample\n");
		// Sample has 2 objects taking 96 bytes in all, 48 each, which matches the [48] in the heap
		// dump test.
		assertHas(out, "Objects found : 7", "Sample : 2   96 bytes", "arrObj java/lang/Object : 1   48 bytes",
			"array int : 1   32 bytes", " 2 objects of Sample", "   @ 0x30000050");
	}

	@Test
	void reportsLocksAndTheDeadlock() throws Exception
	{
		String out = console(dump, "dis lt\ndis lo\ndis rm\ndis ls\ndis dl\n");
		// main owns the Object at 0x300000d0 and waits for the Sample lock, which Thread-1 owns
		// while waiting for that Object, so the two waits form the reported cycle.
		assertHas(out, "  \"main\" (0x1001)\n    Owns Objects:\n      lock on java/lang/Object @ 0x300000d0\n",
			"    (0x300000d0) java/lang/Object\n      locked by \"main\" (0x1001)\n      \"Thread-1\" (0x1002) waiting to be notified\n",
			"(0x20000460) Sample lock\n  locked by \"Thread-1\" (0x1002)\n  \"main\" (0x1001) waiting to enter\n",
			"  Object monitors    : 1, 1 owned, 2 threads waiting",
			" Deadlock detected:\n   \"main\" (0x1001) is waiting to enter 'Sample lock' locked by \"Thread-1\" (0x1002)\n"
				+ "   \"Thread-1\" (0x1002) is waiting to enter java/lang/Object @ 0x300000d0 locked by \"main\" (0x1001)\n");
	}

	@Test
	void findsNoDeadlockWhenTheRegisteredMonitorIsFree() throws Exception
	{
		SampleProcess p = new SampleProcess(true);
		// With the registered monitor's owner set to 0, main's wait has no owner, so the cycle is
		// broken.
		p.set(SampleProcess.MON2, "sys_mon", "monitor_owner", 0);
		String out = console(variant("sdff.free.dmp", p), "dis dl\n");
		assertHas(out, " No deadlocks found");
	}

	@Test
	void listsJittedMethods() throws Exception
	{
		String out = console(dump, "dis jit\ndis jit java*\n");
		// The java* pattern matches no jitted method.
		assertHas(out, "Sample/run ()V : (0x0000000050000000 - 0x0000000050000080)\n", " No jitted methods found");
		// A sample written without the JVM data has no jitted code at all.
		assertHas(console(variant("sdff.nojvm.dmp", new SampleProcess()), "dis jit\n"), " No jitted methods found");
	}

	@Test
	void walksBothChildrenOfTheJitTree() throws Exception
	{
		SampleProcess p = new SampleProcess(true);
		// Adds a second code entry 0x40 past the root, covering JIT+0x80 to JIT+0xc0 for the same
		// method, and hangs it as the root's left child.
		long left = SampleProcess.CODE + 0x40;
		p.set(left, "committed_code", "mb", SampleProcess.JVMDATA + 0x780);
		p.set(left, "committed_code", "start", SampleProcess.JIT + 0x80);
		p.set(left, "committed_code", "end", SampleProcess.JIT + 0xc0);
		p.set(SampleProcess.CODE, "committed_code", "left", left);
		// 0x50000090 lies in the new entry's range, 0x50000080 to 0x500000c0.
		String out = console(variant("sdff.jit2.dmp", p), "dis jit Sample/r*\nwhatis 0x50000090\n");
		assertHas(out, "(0x0000000050000000 - 0x0000000050000080)\nSample/run ()V : (0x0000000050000080 - 0x00000000500000c0)",
			"Address is in JITed code for method Sample/run ()V");
	}

	@Test
	void extractsFormatsAndSummarisesTheTrace() throws Exception
	{
		// savedFileName is static, so it is cleared first; while it is null, tr dis asks for the
		// trace to be formatted.
		DvTraceFmtPlugin.savedFileName = null;
		// WorkDir ends in a slash, and the extract command leaves extracted.fmt in that directory.
		String out = console(dump, "tr dis\nset WorkDir=" + dir.getPath() + "/\ntr ext\ntr fmt\ntr sum\n");
		// Three records give the counts dg 2, lk 1 and st 1, because the first record holds two dg
		// entries.
		assertHas(out, " Unable to comply - format the trace first", "There are 3 buffers", " 3 trace records formatted",
			"   dg : 2\n   lk : 1\n   st : 1",
			"0x1 dg.1 JVM started; dg.2 Trace started\n0x2 st.4 Allocation failure\n0x3 lk.2 Monitor contended\n");
		assertTrue(new File(dir, "extracted.fmt").exists());
	}

	@Test
	void pagesTheFormattedTraceByTwentyFiveLines() throws Exception
	{
		File formatted = new File(dir, "thirty.fmt");
		PrintStream ps = new PrintStream(formatted);
		for (int i = 1; i <= 30; i++) {
			ps.println("line " + i);
		}
		ps.close();
		// Pointing savedFileName at a 30-line file lets tr dis page it without formatting
		// anything.
		DvTraceFmtPlugin.savedFileName = formatted.getPath();
		String[] pages = console(dump, "tr dis\ntr dis +\ntr dis +\ntr dis -\n").split("Ready...\n");
		assertTrue(pages[0].startsWith("line 1\n") && pages[0].endsWith("line 25\n"), pages[0]);
		assertEquals("line 26\nline 27\nline 28\nline 29\nline 30\n", pages[1]);
		assertEquals(pages[1], pages[2]);
		assertEquals(pages[0], pages[3]);
	}

	@Test
	void writesTheHeapDumpFile() throws Exception
	{
		console(dump, "hd file\n");
		// The file is named after the dump with .txt.gz added and lies beside it. Each object line
		// gives its address, a bracketed number and its class, followed by a tab-indented line of
		// the addresses it refers to.
		String text = new String(new GZIPInputStream(new FileInputStream(new File(dir, "sdff.sample.dmp.txt.gz"))).readAllBytes());
		assertTrue(text.startsWith("// JFormat dump generated "), text);
		assertHas(text, "0x30000050 [48] Sample\n\t0x30000008 0x30000208 \n", "0x30000080 [3] arrObj java/lang/Object\n\t0x30000008 0x30000050 \n",
			"0x30000008 [40] java/lang/String\n\t0x30000030 \n", ": All 7 objects done.");
	}

	@Test
	void sendsTheHeapDumpToAListener() throws Exception
	{
		// Port 0 lets the system pick a free port, bound to loopback with a backlog of 1 for the
		// single connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final String[] received = new String[2];
		// The listener reads the header line byte by byte up to the newline, then decompresses the
		// rest as gzip. An exception is stored in received[0] so the assertion shows it.
		Thread listener = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					StringBuffer first = new StringBuffer();
					for (int c; (c = in.read()) != '\n';) {
						first.append((char)c);
					}
					received[0] = first.toString();
					received[1] = new String(new GZIPInputStream(in).readAllBytes());
				} catch (Exception e) {
					received[0] = e.toString();
				}
			}
		};
		listener.start();
		// hd host and hd port set where hd net connects before it sends.
		String out = console(dump, "hd host localhost\nhd port " + server.getLocalPort() + "\nhd net\n");
		// The join is bounded at 10 seconds so a stuck transfer can't block the test; the
		// assertions then report what arrived.
		listener.join(10000);
		server.close();
		assertHas(out, "Connected", "Heap Dump finished.");
		assertEquals("// FORMAT=.txt.gz", received[0]);
		assertHas(received[1], "0x30000080 [3] arrObj java/lang/Object\n", ": All 7 objects done.");
	}

	@Test
	void setsHeapDumpPortAndHostAndGivesHelp() throws Exception
	{
		// hd port x is rejected and leaves 4242 in place.
		String out = console(dump, "hd port 4242\nhd port x\nhd host example\nhd help\nhelp hd\n");
		assertHas(out, "HD_PORT set to 4242", " !!! HD_PORT unchanged (invalid input)", "HD_HOST set to example",
			"hd net         send it to the receiver at HD_HOST:HD_PORT");
		// The setting is kept in DvUtils and outlasts the console session.
		assertEquals("4242", DvUtils.getValue("HD_PORT"));
	}

	@Test
	void reportsStorage() throws Exception
	{
		String out = console(dump, "dis fl\ndis fls\ndis ig\ndis ig HeapLimits\ndis sp\ndis cpu\ndis gch\ndis ms\ndis ms\n");
		// The free list holds 0x120 bytes from 0x300000e0 and 0x1d0 bytes from 0x30000230 to
		// 0x30000400. Together that is 0x2f0, or 752, the reported free amount.
		assertHas(out, "start @ 0x300000e0  end @ 0x30000200  size = 0x120 (288)\nstart @ 0x30000230  end @ 0x30000400",
			"AmountOfHeapFree 0x2f0  752", "Counters\nHeapLimits\n", "  real_heaptop : 0x30000400", " Sub pools are not in use",
			"Cpu Count         : 2", "    Name          : GC Helper 1\n!!Can't be found");
		// the mark stack of helper 1 stays where it is when asked again
		assertEquals(3, out.split("Next  Mark Stack is at 0x20007000\n", -1).length, out);
	}

	@Test
	void saysWhatIsAtAFreeChunkAndAtJitCode() throws Exception
	{
		String out = console(dump, "whatis 0x30000100\nwhatis 0x50000010\n");
		// 0x30000100 falls inside the chunk starting at 0x300000e0, which the hint names.
		assertHas(out, "\"0x30000100\" is within a chunk on Free List", "Hint: can use \"for 0x300000e0 as chunk\"",
			"Address is in JITed code for method Sample/run ()V");
	}

	@Test
	void decodesValuesBySignature() throws Exception
	{
		// A console session first loads the sample, so DvConsole.theDump is set for the direct
		// calls.
		console(dump, "dis cls\n");
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		long sample = SampleProcess.SAMPLE + 8 + 16;
		assertEquals("0x30000008", DvClassCommands.fieldValue(sample, "Ljava/lang/String;", as, false));
		assertEquals("7", DvClassCommands.fieldValue(sample + 16, "I", as, false));
		assertEquals("null", DvClassCommands.fieldValue(SampleProcess.SAMPLE2 + 8 + 16, "LSample;", as, false));
		assertEquals("'h'", DvClassCommands.fieldValue(SampleProcess.CHARS + 8 + 16, "C", as, false));
		assertEquals("12345", DvClassCommands.fieldValue(SampleProcess.JVMDATA + 0x7f0, "J", as, false));
		// With the last argument true, 16 is shown as a field offset with its signature instead of
		// being read.
		assertEquals("offset 0x10 (I)", DvClassCommands.fieldValue(16, "I", as, true));
		// interpretValue formats a char array as text, an int array as comma-separated numbers,
		// and an object array as addresses with null for empty slots.
		assertEquals("hi", DvClassCommands.interpretValue("[C", SampleProcess.CHARS + 8, as, true));
		assertEquals("7, 42", DvClassCommands.interpretValue("[I", SampleProcess.INTARRAY + 8, as, true));
		assertEquals("0x30000008, null, 0x30000050", DvClassCommands.interpretValue("[L", SampleProcess.OBJARRAY + 8, as, true));
	}

	@Test
	void findsTheReferenceFieldsOfClasses() throws Exception
	{
		// Empty input just opens the dump and sets DvConsole.theDump.
		console(dump, "");
		// Sample's reference fields sit at offsets 0 and 8. Object has none, which gives an empty
		// array, while an array class name gives null.
		assertArrayEquals(new int[] { 0, 8 }, DvClassCommands.getClassRefOfsets("Sample", DvConsole.theDump));
		assertArrayEquals(new int[] { 0 }, DvClassCommands.getClassRefOfsets("java/lang/String", DvConsole.theDump));
		assertArrayEquals(new int[0], DvClassCommands.getClassRefOfsets("java/lang/Object", DvConsole.theDump));
		assertNull(DvClassCommands.getClassRefOfsets("arrObj java/lang/Object", DvConsole.theDump));
	}

	@Test
	void reportsMarkStacksOfAnStGlobalWithoutMstackp() throws Exception
	{
		SampleProcess p = new SampleProcess(true);
		// Redefines STGlobal without mstackp, then zips the types again and writes them over the
		// dump's typedefs, so the variant carries the new layout. The zip must come after the
		// change.
		p.types.struct("STGlobal", "curHeapMin:*long curHeapMax:*long allocbits:*long freeList:*chunk freeTail:*chunk"
			+ " pinnedFreeList:*chunk pinnedFreeTail:*chunk real_heapbase:*long real_heaptop:*long MH_expansion_limit:*long"
			+ " real_MH_limit:*long real_TH_limit:*long MH_heapbase:*long MH_heaplimit:*long TH_heapbase:*long"
			+ " TH_heaplimit:*long markStack:*long init_heap_size:int max_heap_size:int gcctr:int afctr:int overflowctr:int"
			+ " onlineCPUs:int gcThreadsChangeable:int gcHelpers:int gcHelpersTarget:int gcHelpersCeiling:int");
		p.typedefsZip = p.types.zip();
		p.at(p.typedefs).put(p.typedefsZip);
		String out = console(variant("sdff.nomstackp.dmp", p), "dis ms\n");
		// Without that member, the command still reports the mark stack size and says the first
		// mark stack is not available.
		assertHas(out, "Mark Stack Size is 16384\nFirst Mark Stack is not available\nReady...");
	}
}
