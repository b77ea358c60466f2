/*
 * Runs the console as a user would. The sample dump is written once for the class, and each test
 * feeds command lines through DvConsole.main with stdin, stdout and stderr redirected, then
 * compares the transcript. run restores the three streams in a finally block, so a failing command
 * can't leave later tests writing into a dead buffer. DvConsole.theDump is static and outlives
 * each main call, which errorsGiveMessages relies on when it clears it. The last test builds a
 * DvNamesIndexFile directly and checks its names after a commit.
 */
package com.ibm.jvm.ras.dump.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.ras.sample.SampleSdff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console as a user runs it: DvConsole.main on the sample SDFF dump, commands on stdin.
 */
class DvConsoleTest
{
	@TempDir
	static File dir;
	static String dump;

	@BeforeAll
	static void writeSample() throws Exception
	{
		dump = new File(dir, "sdff.sample.dmp").getPath();
		SampleSdff.main(new String[] { dump });
	}

	static String run(String commands, String... args) throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		// stdout and stderr go to the same buffer, so messages keep their order in the transcript.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(commands.getBytes()));
			System.setOut(new PrintStream(bytes, true));
			System.setErr(new PrintStream(bytes, true));
			DvConsole.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	@Test
	void formatsAnAddressAsAType() throws Exception
	{
		String out = run("for 0x10000300 as execenv\nFOR EE\n", dump);
		// threadId 0x3e9 is 1001 in decimal, the thread the execenv names; after set thread=1002
		// it is 0x3ea.
		assertTrue(out.startsWith("execenv @ 0x10000300\n  jvmP = 0x10000100\n  threadId = 0x3e9\n"), out);
		assertTrue(out.contains("execenv for thread 1001"), out);
		out = run("set thread=1002\nfor ee\n", dump);
		assertTrue(out.contains("execenv for thread 1002"), out);
		assertTrue(out.contains("threadId = 0x3ea"), out);
	}

	@Test
	void displaysMemory() throws Exception
	{
		// Sixteen bytes print as four 32-bit hex words after the address padded to 16 digits, then
		// as characters between bars; each command's output ends with Ready...
		assertEquals(" 0000000010000200: 4A325245 20312E34 2E322049 424D2073  |J2RE 1.4.2 IBM s|\nReady...\n",
			run("dis mem(0x10000200,16)\n", dump));
	}

	@Test
	void findsTextAndPointersAndTheNextOne() throws Exception
	{
		String out = run("find J2RE\nfindptr 0x10000100,,,8,16,2\nfn\nfn\n", dump);
		assertTrue(out.contains(" Found 1 occurrence(s), the first at 0x10000200\n\n 0000000010000200: 4A325245"), out);
		assertTrue(out.contains(" Found 2 occurrence(s), the first at 0x10000300\n 0x10000300\n 0x10000340\n"), out);
		// After find and findptr, each fn finds no further match.
		assertTrue(out.endsWith(" Not found\nReady...\n Not found\nReady...\n"), out);
	}

	@Test
	void whatIsAsksThePlugins() throws Exception
	{
		new CommandPluginResponse(new Vector()); // a GUI action's response keeps its output to itself
		// 0x40000123 lies 0x123 past the start of libjvm.so, so the module starts at 0x40000000,
		// as the offset 0x0 in later tests also shows.
		assertEquals(" Address is in module libjvm.so at offset 0x123\nReady...\n", run("whatis 0x40000123\n", dump));
	}

	@Test
	void setOutputSendsTheOutputToAFile() throws Exception
	{
		File file = new File(dir, "out.txt");
		// Only the dis output lands in the file; an empty set output= sends the whatis reply back
		// to stdout.
		String out = run("set output=" + file + "\ndis mem(0x10000200,16)\nset output=\nwhatis 0x40000000\n", dump);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("|J2RE 1.4.2 IBM s|"));
		assertEquals("Ready...\n Address is in module libjvm.so at offset 0x0\nReady...\n", out);
	}

	@Test
	void helpListsTheCommands() throws Exception
	{
		String out = run("help\nhelp dis\n", dump);
		assertTrue(out.contains("  FORMAT|FOR execenv|ee\n"), out);
		assertTrue(out.contains("  QUIT\n  FORMAT|FOR ...\n  FORM|FO ...\n  FORMAT|FOR execenv|ee\n  FORMAT|FOR jvm|jvm\n"
			+ "  FORMAT|FOR stglobal|stg\n  FORM|FO execenv|ee\n  FORM|FO jvm|jvm\n  FORM|FO stglobal|stg\n"
			+ "  DISPLAY|DIS mem|mem\n  FIND|F ...\n  FINDPTR|FP ...\n  FN|FN ...\n  WHATIS|W ...\n"), out);
		assertTrue(out.endsWith("  DISPLAY|DIS MARKSTACKS|MS\n  DISPLAY|DIS mem|mem\n  DISPLAY|DIS CLS|CLS\n  DISPLAY|DIS HEAP|HEAP\n"
			+ "  DISPLAY|DIS OBJECTS|OBJ\n  DISPLAY|DIS LOCKEDTHREADS|LT\n  DISPLAY|DIS LOCKEDOBJECTS|LO\n  DISPLAY|DIS REGMONITORS|RM\n"
			+ "  DISPLAY|DIS LOCKSUMMARY|LS\n  DISPLAY|DIS DEADLOCKS|DL\n  DISPLAY|DIS JIT|JIT\n  DISPLAY|DIS FREELIST|FL\n"
			+ "  DISPLAY|DIS FLSUMMARY|FLS\n  DISPLAY|DIS ITEMGROUP|IG\n  DISPLAY|DIS SUBPOOLS|SP\n  DISPLAY|DIS CPU|CPU\n"
			+ "  DISPLAY|DIS GCHELPERS|GCH\n  DISPLAY|DIS MARKSTACKS|MS\n"), out);
	}

	@Test
	void errorsGiveMessages() throws Exception
	{
		// Each bad line gives a message and the session goes on; an unrecognised command is not
		// followed by Ready...
		String out = run("frobnicate\nfor 0x20000000 as Jvm\nfor 0x10000100 as Nothing\ndis mem(x)\n", dump);
		assertEquals(" Unrecognised command: frobnicate (HELP lists the commands)\n"
			+ " Address 20000000 is not available in the dump\nReady...\n"
			+ " Nothing is not a known control block\nReady...\n Usage: dis mem(addr,n)\nReady...\n", out);
		// Clearing the static dump and passing no dump path leaves the console with nothing to
		// format.
		DvConsole.theDump = null;
		assertEquals(" Unable to comply as no dump accessed yet\n", run("for 0x10000100 as Jvm\n"));
	}

	@Test
	void quitEndsTheSession() throws Exception
	{
		String whatis = " Address is in module libjvm.so at offset 0x0\nReady...\n";
		// quit stops reading, so the second whatis is never answered.
		assertEquals(whatis, run("whatis 0x40000000\nquit\nwhatis 0x40000000\n", dump));
	}

	@Test
	void namesIndexCacheKeepsNonAsciiClassNames() throws Exception
	{
		String image = new File(dir, "names.dmp").getPath();
		DvNamesIndexFile names = new DvNamesIndexFile(image, 1);
		// Two entries are written and committed, then a new instance on the same image reads them
		// back. The index must be complete and keep the name with é intact.
		names.write("pkg/Caf\u00e9", 0x10001000, (short)0, 16);
		names.write("pkg/Sample", 0x10002000, (short)0, 24);
		names.commit();
		names = new DvNamesIndexFile(image, 1);
		assertTrue(names.isComplete);
		assertEquals(new Vector(java.util.Arrays.asList("pkg/Caf\u00e9", "pkg/Sample")), names.getAllClassNames());
		assertEquals(0x10002000, names.getInstancesForClass("pkg/Sample")[0]);
	}
}
