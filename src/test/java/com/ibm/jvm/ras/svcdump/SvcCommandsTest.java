/*
 * Runs each svc command of DvSvcdumpCommands by reflection on the shared sample dump, collecting
 * both System.out and the plug-in's response lines. run sets the static DvConsole.theDump before
 * every call, so each command sees the sample dump even after another test replaced it; close
 * clears it after the class. failure captures System.err instead and keeps its first line. Other
 * tests cover the console opening the dump by path and the plug-in refusing a dump of another
 * format.
 */
package com.ibm.jvm.ras.svcdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.plugins.DvSvcdumpCommands;
import com.ibm.jvm.ras.dump.sdff.SDFFDump;
import com.ibm.jvm.ras.sample.SampleSdff;
import com.ibm.jvm.ras.sample.SampleSvcdump;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every "svc" command of DvSvcdumpCommands on the sample SVC dump, as the console runs it: the
 * plug-in method with its parameters, on DvConsole.theDump. Dump prints the reports on System.out;
 * the plug-in's own lines go to its response.
 */
class SvcCommandsTest {

    @TempDir
    static Path dir;
    static Dump dump;

    @BeforeAll
    static void open() throws Exception {
        dump = ExamplesTest.sample();
    }

    @AfterAll
    static void close() {
        // Clears the shared static so later test classes do not see this dump.
        DvConsole.theDump = null;
    }

    /** System.out, then the plug-in's response lines. */
    static String run(String method, String params) throws Exception {
        // Reset on every call because consoleOpensTheSvcdump and notAnSvcdump replace this static.
        DvConsole.theDump = dump;
        DvSvcdumpCommands p = new DvSvcdumpCommands();
        Vector response = new Vector();
        // Each notification delivers a Vector of lines, which are appended in order.
        p.cpr.addObserver((o, arg) -> response.addAll((Vector) arg));
        // Parameters go in through a field; commands without parameters get null.
        p.paramString = params;
        // Looks the command up by name with no arguments. Anything the command throws comes back
        // wrapped in InvocationTargetException.
        String out = ExamplesTest.out(() -> p.getClass().getMethod(method).invoke(p));
        // The response lines follow the stdout text directly, with no separator between the two.
        return out + String.join("\n", response);
    }

    @Test
    void disassemble() throws Exception {
        // The first instruction prints at 0x00030018, so FUNCTIONS + PROLOG equals 0x30018. The
        // second column is the offset from that start.
        int stm = SampleSvcdump.FUNCTIONS + SampleSvcdump.PROLOG;
        // The address is in hex and the count in decimal, as the help text states: seven
        // instructions.
        String s = run("disassemble", Integer.toHexString(stm) + ",7");
        assertTrue(s.startsWith("0x00030018: (0x00000000): STM    $r14,$r12,x'c'($r13)\n"
            + "0x0003001c: (0x00000004): A      $r3, x'10'($r12)\n0x00030020: (0x00000008): AR     $r3, $r4\n"
            + "0x00030022: (0x0000000a): XC     x'0'(4,$r13),x'0'($r13)\n0x00030028: (0x00000010): SFPC   $r1, $r0\n"
            + "0x0003002c: (0x00000014): LR     $r4, $r1\n0x0003002e: (0x00000016): B      $r14\n"), s);
        s = run("disassemble", "30018");
        assertTrue(s.startsWith("This commands is expecting two parameters"), s);
    }

    @Test
    void storageClassesAndObjects() throws Exception {
        // Six 4-byte words at four per line: four at 10000 and two at 10010.
        assertTrue(run("dumpstorage", "0x10000,6").startsWith("10000: 00010300 00000000 00000000 00000000\n10010: 00000000 00000000\n"));
        String classes = run("dumpclasses", null);
        assertTrue(classes.contains("10031c com/farmers/eagent/frameworks/cachemgmt/LocalCache\n"), classes);
        assertTrue(run("dumpclass", "10031c").startsWith("class com/farmers/eagent/frameworks/cachemgmt/LocalCache at 10031c super java/lang/Object\n"
            + "    field map [Ljava/lang/Object;\n    method get (Ljava/lang/Object;)Ljava/lang/Object; mb = 184e8\n"));
        assertTrue(run("dumpobject", "10046c").startsWith("object java/lang/ref/SoftReference@10046c class java/lang/ref/SoftReference\n"
            + "    timestamp = 12345\n    referent = hello\n    queue = null\n"));
        assertTrue(run("dumpmdata", "184e8").startsWith("method com/farmers/eagent/frameworks/cachemgmt/LocalCache.get"));
    }

    /** The first line the command writes on System.err: the failure it reports. */
    static String failure(String method, String params) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new PrintStream(b, true));
        try {
            run(method, params);
        } finally {
            System.setErr(old);
        }
        // If nothing was printed, split gives [""] and the result is the empty string.
        return b.toString().split("\n")[0];
    }

    @Test
    void addressZeroWithoutPrefix() throws Exception {
        // An address of 0 written without the 0x prefix must fail in the same way as with it.
        assertEquals("java.io.IOException: address 0x0 is not in the dump", failure("disassemble", "0,2"));
        assertEquals(failure("dumpstorage", "0x0,4"), failure("dumpstorage", "0,4"));
        assertEquals(failure("dumpclass", "0x0"), failure("dumpclass", "0"));
        assertEquals(failure("dumpobject", "0x0"), failure("dumpobject", "0"));
        assertEquals(failure("dumpmdata", "0x0"), failure("dumpmdata", "0"));
    }

    @Test
    void stacksAndTcbs() throws Exception {
        String s = run("stacks", null);
        assertTrue(s.startsWith("tcb 10000 ee 12000\n    abort+0x1c dsa 20400\n    callMethod+0x1c dsa 20300\n"), s);
        assertTrue(s.contains("    main+0x1c dsa 20000\n    com/farmers/eagent/frameworks/cachemgmt/LocalCache.get (Ljava/lang/Object;)Ljava/lang/Object;"), s);
        // The parameter is a register number; 16 falls outside 0 to 15 and gets the message below.
        assertTrue(run("stacks", "13").startsWith("tcb 10000 ee 12000 r13 = 00020400\n"));
        assertTrue(run("stacks", "16").contains("You can only look at the registers between 0 and 15 inclusive"));
        assertTrue(run("dumpnative", null).startsWith("tcb 10000 in asid 0x3a\n    20400 abort+0x1c\n"));
        s = run("cache", null);
        assertTrue(s.startsWith("tcb 10000 tid 12800 alloc cache: cache_block = 0x101f00 cache_size = 64 cache_orig_size = 256\n"), s);
        assertTrue(s.contains("TCB of unknown type 10400 caa 0"), s);
        assertTrue(run("exception", null).startsWith("tcb 10000: no exception\n"));
        assertTrue(run("doStuff", null).startsWith("title: JVM SVCDUMP SAMPLE ASID(X'003A')\n"));
        // Only the text before the first blank line is compared, and the "\n" lost by the split is
        // added back.
        assertEquals("IBM_JAVA_COMMAND_LINE=java Foo\nPATH=/bin\n", run("dumpproperties", null).split("\n\n")[0] + "\n");
    }

    @Test
    void heapAndTrace() throws Exception {
        String s = run("heap", null);
        assertTrue(s.contains("objects = 10 strings = 1 classes = 11 object arrays = 1 primitive arrays = 2\n"
            + "old format size = 488 new format size = 481 hashed = 0 class cache hits = 2 compact objects = 3\nfound 2 TCBs in asid 0x3a"), s);
        assertTrue(run("systrace", null).startsWith("JVM started %x type hpi psw 0 tcb 10000 "));
        assertTrue(run("verifyheap", null).startsWith("heap 100000 - 102000 verified, 0 errors\n"));
        // 0x10 + 0x1b08 = 0x1b18. The 16-byte chunk at 0x1004b8 is the dead chunk that RulesTest
        // checks.
        assertTrue(run("verifysubpools", null).startsWith("free chunk 1004b8 size 10\nfree chunk 1004f8 size 1b08\ntotal free = 1b18\n"));
        assertTrue(run("printdosed", null).startsWith("dosed array of int@1004cc\n"));
        assertTrue(run("printroots", null).startsWith("root 10043c static of class 1001bc\n"));
        assertTrue(run("dumpapars", null).startsWith("apars: not available"));
        assertTrue(run("verbosegc", null).startsWith("<GC(1): freed 2048 bytes"));
    }

    @Test
    void versionTitleTimeHelp() throws Exception {
        assertEquals("fullversion: J2RE 1.4.2 IBM z/OS Persistent Reusable VM build cm142-20040917 (JIT enabled: jitc)\n", run("fullversion", null));
        assertEquals("title: JVM SVCDUMP SAMPLE ASID(X'003A')\n", run("title", null));
        // Both sides format SampleSvcdump.TIME through java.util.Date, so they use the same local
        // time zone.
        assertTrue(run("time", null).startsWith("dump taken at " + new java.util.Date(SampleSvcdump.TIME)));
        String help = run("doSVCHelp", null);
        assertTrue(help.startsWith("SVC dump commands (addresses in hex, counts in decimal):\nsvc def "), help);
        assertTrue(help.contains("\nsvc dis(addr,n)          disassemble n instructions at addr\n"), help);
    }

    @Test
    void consoleOpensTheSvcdump() throws Exception {
        DvConsole console = new DvConsole(false);
        String s = ExamplesTest.out(() -> {
            // Opening by path must set DvConsole.theDump to a Dump, which is checked below.
            console.openDump(ExamplesTest.samplePath);
            // The console syntax is "svc dis(addr,n)", the same command as disassemble with its
            // parameters in parentheses.
            console.execValidCommand("svc dis(30018,2)");
        });
        assertTrue(DvConsole.theDump instanceof Dump);
        assertTrue(s.startsWith("0x00030018: "), s);
    }

    @Test
    void notAnSvcdump() throws Exception {
        String path = dir.resolve("sdff.dmp").toString();
        ExamplesTest.out(() -> SampleSdff.main(new String[] {path}));
        // An SDFF dump becomes the current dump; title() then answers only through the response.
        DvConsole.theDump = new SDFFDump(path);
        DvSvcdumpCommands p = new DvSvcdumpCommands();
        Vector response = new Vector();
        p.cpr.addObserver((o, arg) -> response.addAll((Vector) arg));
        p.title();
        assertEquals("This is not a svcdump.  The commands in the DvSvcdumpCommands plugin can't be used", response.elementAt(0));
    }
}
