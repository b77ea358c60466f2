/*
 * Writes a small heap dump once into a temporary directory, then launches each findroots tool in
 * its own JVM and checks what it prints. writeDump must run before any test, because every test
 * reads the static phd path it sets. run returns the exit code, stdout with carriage returns
 * removed, and stderr read back from a file. tree and hasRow make the checks ignore headers and
 * column padding. The Condense test writes a second dump and reads its records back through a
 * HeapdumpListener.
 */
package com.ibm.jvm.ras.findroots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each heap-dump tool's main, as a user would, on a small v3 .phd:
 * class String 0x1000 (304); Nodes A 0x1100 -> B 0x1200 -> C 0x1300 -> A, A -> array 0x1600;
 * array -> String 0x1400, null, String 0x1700; each String -> its char[] (0x1500, 0x1800, 32
 * bytes); Object 0x1900 -> char[] 0x1500.
 */
class PrintToolsTest {

    @TempDir
    static Path dir;
    static String phd;

    @BeforeAll
    static void writeDump() throws Exception {
        phd = dir.resolve("f.phd").toString();
        Heapdump h = new Heapdump(phd, true);
        // Class ids 0, 1 and 2 below name these strings in the order written, as the expected rows
        // show: 0x1900 prints as java/lang/Object and the three id-2 objects as Node.
        h.stringDump("java/lang/Object");
        h.stringDump("java/lang/String");
        h.stringDump("Node");
        // The class record counts as an object: ten objects in all. Total size is 304 + 3*24 + 24
        // + 32 + 24 + 24 + 32 + 16 = 528.
        h.classDump(0x1000, 1, 0, 304, new int[0]);
        h.objectDump(0x1100, 2, 0, 24, new int[] {0x1200, 0x1600});
        h.objectDump(0x1200, 2, 0, 24, new int[] {0x1300});
        h.objectDump(0x1300, 2, 0, 24, new int[] {0x1100});
        h.objectDump(0x1400, 1, 0, 24, new int[] {0x1500});
        h.primitiveArrayDump(0x1500, 5, 0, 32);
        // The 0 slot is null, yet it still counts among the 10 links: 2 + 1 + 1 + 1 + 3 + 1 + 1.
        h.objectArrayDump(0x1600, 1, 0, 24, new int[] {0x1400, 0, 0x1700});
        h.objectDump(0x1700, 1, 0, 24, new int[] {0x1800});
        h.primitiveArrayDump(0x1800, 5, 0, 32);
        // 0x1900 shares char[] 0x1500 with String 0x1400, so that array has two referrers.
        h.objectDump(0x1900, 0, 0, 16, new int[] {0x1500});
        // The dump is closed before any tool opens the file.
        h.close();
    }

    /** Exit code, then stdout and stderr. */
    static String[] run(String tool, String... args) throws Exception {
        // Uses the running JVM's java executable and class path, so the child process loads the
        // same classes as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "com.ibm.jvm.ras.findroots." + tool));
        cmd.addAll(Arrays.asList(args));
        // Stderr goes to a file and only stdout is read from a pipe, so a full stderr pipe cannot
        // stall the child. Redirecting to a File truncates it, so each run sees only its own
        // stderr.
        File err = dir.resolve("err").toFile();
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        // Stdout is read to its end before waitFor, because waiting first could block a child that
        // fills the pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        String stderr = new String(java.nio.file.Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        // Carriage returns are dropped so the expected text can use "\n" on any platform.
        return new String[] {"" + rc, out.replace("\r", ""), stderr};
    }

    /** The output from the first line of a tree on. */
    static String tree(String out) {
        // If the marker is missing, indexOf gives -1 and substring throws, which fails the test.
        return out.substring(out.indexOf("*** doing root 0"));
    }

    static boolean hasRow(String out, String row) {
        // Each line is trimmed and runs of spaces are collapsed, so "  72   24  3 Node" matches
        // "72 24 3 Node".
        return Arrays.stream(out.split("\n")).anyMatch(l -> l.trim().replaceAll(" +", " ").equals(row));
    }

    @Test
    void printListsObjectsClassesAndBiggest() throws Exception {
        String out = run("Print", phd)[1];
        assertTrue(out.contains("total count 10 total links 10 total size 528"), out);
        assertTrue(hasRow(out, "primarray 1500 32 5"), out);
        assertTrue(hasRow(out, "objarray 1600 24 java/lang/String"), out);
        // 72 is three Node objects of 24 bytes each.
        assertTrue(hasRow(out, "72 24 3 Node"), out);
        // 64 is two char arrays of 32 bytes each.
        assertTrue(hasRow(out, "64 varies 2 array of char"), out);
        assertTrue(hasRow(out, "304 1000 class java/lang/String"), out);
        assertTrue(hasRow(out, "16 1900 java/lang/Object"), out);
    }

    @Test
    void printOptions() throws Exception {
        String out = run("Print", "-summary", phd)[1];
        assertFalse(out.contains("Type"), out);
        assertTrue(hasRow(out, "48 24 2 java/lang/String"), out);

        out = run("Print", "-totals", phd)[1];
        assertEquals("total objects = 10\ntotal size = 528\ntotal refs = 10", out.trim());

        // Excluding 0x1100 removes one 24-byte object: 9 objects and 528 - 24 = 504, while links
        // stay at 10.
        assertTrue(run("Print", "-excludeobject", "1100", phd)[1].contains("total count 9 total links 10 total size 504"));
        // Excluding Node removes three objects: 7 objects and 528 - 72 = 456.
        assertTrue(run("Print", "-excludeclass", "Node", phd)[1].contains("total count 7 total links 10 total size 456"));
    }

    @Test
    void printClassReachSumsReachOfEachInstance() throws Exception {
        assertTrue(run("PrintClassReach", "-class", "Node", phd)[1].endsWith("reachability = 24\n"));
        String[] r = run("PrintClassReach", "-bogus", "x", phd);
        // An unknown option gives exit status 1 and the usage text on stderr.
        assertEquals("1", r[0]);
        assertTrue(r[2].startsWith("Usage: java com.ibm.jvm.ras.findroots.PrintClassReach -class <classname> <filename>"), r[2]);
    }

    @Test
    void printComponentsShowsTheCycleAsOneVertex() throws Exception {
        String out = tree(run("PrintComponents", phd)[1]);
        // The component label starts with '#' and its number is not fixed here, so it is cut from
        // the output up to the next space and spliced into the expected text.
        String cycle = out.substring(out.indexOf('#'), out.indexOf(' ', out.indexOf('#')));
        // The cycle A -> B -> C -> A becomes one vertex with 3 members. It reaches 8 objects: the
        // 3 Nodes, the array, 2 Strings and 2 char arrays.
        assertEquals("*** doing root 0 ***\n\n"
            + "8 " + cycle + " 3\n"
            + "   5 0x1600 array of java/lang/String\n"
            + "      2 0x1700 java/lang/String\n"
            + "         1 0x1800 array of char\n"
            + "      2 0x1400 java/lang/String\n"
            + "         1 0x1500 array of char\n\n"
            + "*** doing root 1 ***\n\n1 0x1900 java/lang/Object\n\n"
            + "*** doing root 2 ***\n\n1 0x1000 class java/lang/String\n\n"
            + "*** doing root 3 ***\n\n\n"
            + "Now print the contents of the strong components referred to by the #n above\n\n"
            + "*** " + cycle + " ***\n\n"
            + "0x1100 Node\n0x1200 Node\n0x1300 Node\n", out);
    }

    @Test
    void printDomTreeOfBiggestRootAndOfGivenRoot() throws Exception {
        // 0x1600 reaches 5 objects: itself, 2 Strings and their 2 char arrays. Adding A, B and C
        // gives 8.
        assertEquals("*** doing root 0 ***\n\n"
            + "8 0x1100 Node\n"
            + "   5 0x1600 array of java/lang/String\n"
            + "      2 0x1400 java/lang/String\n"
            + "         1 0x1500 array of char\n"
            + "      2 0x1700 java/lang/String\n"
            + "         1 0x1800 array of char\n"
            + "   2 0x1200 Node\n"
            + "      1 0x1300 Node\n\n"
            + "*** doing root 1 ***\n\n", tree(run("PrintDomTree", phd)[1]));
        // With -root 1900 the tree starts at 0x1900 and counts 2: the object itself and char[]
        // 0x1500.
        assertTrue(tree(run("PrintDomTree", "-root", "1900", phd)[1]).startsWith(
            "*** doing root 0 ***\n\n2 0x1900 java/lang/Object\n   1 0x1500 array of char\n\n"));
    }

    @Test
    void condenseMergesTheTwoMatchingStrings() throws Exception {
        String outPhd = dir.resolve("out.phd").toString();
        // The exit code is compared as the string "0", because run returns strings.
        assertEquals("0", run("Condense", "-o", outPhd, phd)[0]);
        String out = run("Print", outPhd)[1];
        // There is one object and one link fewer, and the kept String is reported at 48 = 2 * 24
        // bytes, so the total size stays 528.
        assertTrue(out.contains("total count 9 total links 9 total size 528"), out);
        assertTrue(hasRow(out, "object 1400 48 java/lang/String"), out);
        assertFalse(out.contains(" 1700 "), out);
        // the array's reference to the merged String now goes to the one kept
        StringBuilder arrayRefs = new StringBuilder();
        // Reads the condensed dump back with a listener that records only object-array records.
        new Heapdump(outPhd, false).parse(outPhd, new HeapdumpListener() {
            public void stringDump(String s) {}
            public void objectDump(int id, int classId, int group, int size, int[] refs) {}
            public void classDump(int id, int classId, int group, int size, int[] refs) {}
            public void primitiveArrayDump(int id, int classId, int group, int size) {}
            public void objectArrayDump(int id, int classId, int group, int size, int[] refs) {
                arrayRefs.append(Integer.toHexString(id) + " " + Arrays.toString(refs));
            }
        });
        // 5120 is 0x1400 in decimal, so both non-null slots now point at the kept String and the
        // null slot stays 0.
        assertEquals("1600 [5120, 0, 5120]", arrayRefs.toString());
    }

    @Test
    void printClassTreeIsDisabled() throws Exception {
        String[] r = run("PrintClassTree", phd);
        assertEquals("1", r[0]);
        assertEquals("do not use for now", r[2].trim());
    }

    @Test
    void printFailsWithStatus1OnAFileThatIsNoDump() throws Exception {
        // Plain text instead of a dump. Print reports it on stdout and exits with status 1.
        String bad = java.nio.file.Files.write(dir.resolve("bad.phd"), "no dump".getBytes()).toString();
        String[] r = run("Print", bad);
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Unexpected error"), r[1]);
    }
}
