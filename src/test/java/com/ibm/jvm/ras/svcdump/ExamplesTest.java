/*
 * Generates sample SVC dumps with SampleSvcdump and runs each example's main in this JVM,
 * capturing System.out with out() and checking fixed fragments of text. writeDumps makes two dumps
 * before any test: the full sample and one built with the "noloader" option. sample() lazily
 * builds a further dump in a temp file, which other test classes share through the static sample
 * and samplePath fields. hpiTraceDump lays out small trace-table dumps with SvcDumpWriter to
 * exercise the edge cases of PrintHpiTrace.
 */
package com.ibm.jvm.ras.svcdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.sample.SampleSvcdump;
import com.ibm.jvm.ras.sample.SvcDumpWriter;
import com.ibm.jvm.ras.svcdump.examples.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each example's main, as a user would, on the sample SVC dump (SampleSvcdump).
 */
class ExamplesTest {

    @TempDir
    static Path dir;
    static String dump, noloader;

    @BeforeAll
    static void writeDumps() throws Exception {
        dump = dir.resolve("s.dmp").toString();
        noloader = dir.resolve("n.dmp").toString();
        // main is called directly; out() is used here only to keep its printing off the console.
        out(() -> SampleSvcdump.main(new String[] {dump}));
        out(() -> SampleSvcdump.main(new String[] {noloader, "noloader"}));
    }

    static Dump sample;
    static String samplePath;

    /**
     * One sample dump for the tests that read it directly: HeapClass keeps the first
     * java/lang/String class of a run, so Strings show their text in the first dump only.
     */
    static synchronized Dump sample() throws Exception {
        // synchronized plus the null check make the dump get built once per run, even when several
        // test classes ask for it.
        if (sample == null) {
            // Uses a JVM-wide temp file rather than this class's @TempDir, which JUnit removes
            // when this class ends while RulesTest and SvcCommandsTest still use the dump.
            // deleteOnExit removes it when the JVM stops.
            java.io.File f = java.io.File.createTempFile("svc", ".dmp");
            f.deleteOnExit();
            out(() -> SampleSvcdump.main(new String[] {f.getPath()}));
            sample = new Dump(f.getPath());
            // SvcCommandsTest opens this same file again by path through the console.
            samplePath = f.getPath();
        }
        return sample;
    }

    interface Main {
        void run() throws Exception;
    }

    /** What main printed on System.out. */
    static String out(Main main) throws Exception {
        // System.out is replaced for the whole process, so output from any thread during main
        // lands in the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally, so an example that throws does not leave later output captured.
            System.setOut(old);
        }
        // Decoded as UTF-8 to match the encoding given to the PrintStream.
        return b.toString("UTF-8");
    }

    @Test
    void analyzeMemory() throws Exception {
        String s = out(() -> AnalyzeMemory.main(new String[] {dump}));
        assertTrue(s.startsWith("page address = 0x10000\n"), s);
        assertTrue(s.contains("page address = 0x100000\n0x0 = "), s);
    }

    @Test
    void finalizers() throws Exception {
        String s = out(() -> Finalizers.main(new String[] {dump}));
        assertTrue(s.endsWith("class\n 2    1   java/io/FileInputStream\n"), s);
    }

    @Test
    void findStackRoots() throws Exception {
        // The second argument is the TCB id in hex, as the usage text below names it.
        String s = out(() -> FindStackRoots.main(new String[] {dump, "10000"}));
        assertTrue(s.startsWith("tid is present as someones forward pointer\nok so far, found 1\nhunt for dsa from 20000 to 21000\n20000 main (pointed to by "), s);
        assertTrue(s.endsWith("\n    20100 JVM_Start\n        20200 javaMain\n            20300 callMethod\n                20400 abort (pointed to by 10064)\n"), s);
        // Without the TCB id, main prints the usage on stdout and returns normally.
        assertEquals("Usage: java com.ibm.jvm.ras.svcdump.examples.FindStackRoots <dumpname> <tcb id>\n",
            out(() -> FindStackRoots.main(new String[] {dump})));
    }

    @Test
    void grep() throws Exception {
        // Without an ASID, Grep searches each address space in turn, here 0x3a and then 0x1f. A
        // third argument limits the search to one space.
        assertEquals("searching asid 0x3a\n16ff4: 0 0 badcafe ........ ........ \nsearching asid 0x1f\n7008: 0 0 badcafe 0 0 \n",
            out(() -> Grep.main(new String[] {"badcafe", dump})));
        assertEquals("searching asid 0x1f\n7008: 0 0 badcafe 0 0 \n", out(() -> Grep.main(new String[] {"badcafe", dump, "1f"})));
    }

    @Test
    void jitMemory() throws Exception {
        String s = out(() -> JitMemory.main(new String[] {dump}));
        assertTrue(s.contains("=== walk committed code ===\navl_tree_root = 0x15410\nstart = 16000 end = 160ff"), s);
        assertTrue(s.contains("total_committed = 0x100\nprint mblock chain\nblock = 0x15ff8 size = 0xf8 ee = 12000 attr = 1\ngo to next jit buf...\n"), s);
    }

    @Test
    void loaderCache() throws Exception {
        String s = out(() -> LoaderCache.main(new String[] {dump}));
        assertTrue(s.contains(" which points to 18688\n    this then points to 18678\n"), s);
        assertTrue(s.contains("    this then points to 18678\n         which then points to 1000b4\n"), s);
        assertTrue(s.endsWith("which then points to 13400 is a NOT classblock \n"), s);
    }

    @Test
    void loaderCacheWithoutTheClass() throws Exception {
        // Runs in a separate JVM so the exit status can be checked as 0.
        java.lang.Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            LoaderCache.class.getName(), noloader).start();
        String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertEquals("could not find class: com/ibm/etools/archive/util/ArchiveFileDynamicClassLoader\n", s);
    }

    @Test
    void memStats() throws Exception {
        String s = out(() -> MemStats.main(new String[] {dump}));
        // the zero words of the pages outside the heap
        assertEquals("heapBase = 0x100000\nheapLimit = 0x102000\n11231 0x0\n", s);
    }

    @Test
    void objectArrays() throws Exception {
        // Both dumps are processed in one run and the totals add up: the noloader dump gives 22
        // objects, so the full sample gives 46 - 22 = 24.
        String s = out(() -> ObjectArrays.main(new String[] {dump, noloader}));
        assertTrue(s.contains("processing " + noloader + "\nnumObjectArrays = 1\nnumChildren = 1\nnumNulls = 1\ntotalObjects = 22\n"), s);
        assertTrue(s.contains("total numObjectArrays = 2\ntotal numChildren = 2\ntotal numNulls = 2\ntotal totalObjects = 46\n"), s);
    }

    @Test
    void printHpiTrace() throws Exception {
        String s = out(() -> PrintHpiTrace.main(new String[] {dump}));
        assertTrue(s.startsWith("found hpi trace, offset = 0 table start = 17100 table end = 1714c table size = 48 asid = 3a\nTrace begins at "), s);
        assertTrue(s.contains(":30:123 tcb 10000 JVM started %x 100 \n"), s);
        assertTrue(s.endsWith(":31:123 tcb 10000 GC cycle %d 101 \n"), s);
    }

    /** A dump of one trace table: header at 0x1000, the given pages, all of ASID 0x3a. */
    static String hpiTraceDump(String name, int start, int next, int size, int end, Map pages) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4096);
        b.put("***JAVA_TRACE_TABLE****\0S390JAVA\0".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(32, next).putInt(44, size).putInt(48, end).putInt(52, start);
        pages.put(0x1000, b.array());
        SvcDumpWriter w = new SvcDumpWriter("T", 0, 0, 0, 0);
        w.addAddressSpace(0x3a, new int[0], pages);
        String path = dir.resolve(name).toString();
        w.write(path);
        return path;
    }

    @Test
    void printHpiTraceAtTheEndsOfTheTable() throws Exception {
        // two records of 36 bytes fill the table, the second ends at the table end
        ByteBuffer t = ByteBuffer.allocate(4096);
        // Two records at offsets 0 and 36, each 36 bytes long. The word at +32 holds 0x100 +
        // offset, so the records print as 100 and 124.
        for (int r = 0; r < 72; r += 36) {
            t.putInt(r, 36).putInt(r + 20, 0x3a).putInt(r + 24, 1).putInt(r + 32, 0x100 + r);
        }
        Map full = new HashMap();
        full.put(0x2000, t.array());
        // Start 0x2000, next 0, size 72 and end 0x2000 + 72 make the table exactly full.
        String s = out(() -> PrintHpiTrace.main(new String[] {hpiTraceDump("full.dmp", 0x2000, 0, 72, 0x2000 + 72, full)}));
        assertTrue(s.contains(" tcb 0 No format string 100 \n") && s.endsWith(" tcb 0 No format string 124 \n"), s);

        // the table's first page is not in the dump and no record follows the next-record offset
        Map missing = new HashMap();
        missing.put(0x3000, new byte[4096]);
        // Start 0x2000, next-record offset 0x1000, size 0x2000, end 0x4000. Only the all-zero page
        // at 0x3000 is in the dump.
        String path = hpiTraceDump("missing.dmp", 0x2000, 0x1000, 0x2000, 0x4000, missing);
        // A preemptive timeout makes a search that never finds a record fail after ten seconds
        // instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
            assertTrue(out(() -> PrintHpiTrace.main(new String[] {path})).endsWith("could not find a valid record!\n")));
    }

    @Test
    void printMethods() throws Exception {
        String s = out(() -> PrintMethods.main(new String[] {dump}));
        assertTrue(s.contains("processing class com/farmers/eagent/frameworks/cachemgmt/LocalCache\n"
            + "method = get (Ljava/lang/Object;)Ljava/lang/Object; mb = 184e8 before_compile = 1 mbCompiledCode = 16000\n"), s);
    }

    @Test
    void softReferences() throws Exception {
        assertEquals("found LocalCache at 1004ac\nreachability = 5\nfound soft ref, timestamp = 12345\nunique path 0:\n"
            + "    com/farmers/eagent/frameworks/cachemgmt/LocalCache\n    array of java/lang/Object\n    java/lang/ref/SoftReference\n",
            out(() -> SoftReferences.main(new String[] {dump})));
    }
}
