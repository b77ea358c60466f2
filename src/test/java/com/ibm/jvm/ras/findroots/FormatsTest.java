/*
 * Runs the findroots heap dump tools on small heaps built in a shared temporary directory and
 * checks what a user would see. TEXT and phd4 hold the same six-object heap in text and version-4
 * form; run launches a tool's main in a headless child JVM and returns its exit code and merged
 * output, and ConvertTest uses it too. Some tests call the classes in this process, such as
 * PrintHeapdump, Heapdump and the text reader. The window tests skip when there is no display and
 * drive Explorer and TreeViewer through the Swing event thread, locating the search field by type
 * with find and reading the tree's selection.
 */
package com.ibm.jvm.ras.findroots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The portable heap dump formats and the tools on them: PrintHeapdump, HeapdumpTest with the Dump
 * stand-in, Explorer (statistics and window) and TreeViewer, as a user runs them.
 */
class FormatsTest {

    /**
     * Static, so all tests share one directory; each test uses its own file names, except z.phd,
     * which is rewritten in each round.
     */
    @TempDir
    static Path dir;

    /** A text heap dump (6 objects, 4 non-null refs). */
    static final String TEXT = "0x00001000 [16] java/lang/Object\n\t\n"
        + "0x00001010 [304] class java/lang/String\n\t0x00001000 \n"
        + "0x00001040 [24] java/lang/String\n\t0x00001060 0x00000000 \n"
        + "0x00001060 [28] char[]\n"
        + "0x00001080 [20] array of java/lang/String\n\t0x00001040 0x00001040 \n"
        + "0x000010a0 [40] int[]\n// EOF: Total Objects 6\n";

    /**
     * Writes data to the named file in dir and returns its path.
     */
    static String file(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toString();
    }

    /** The same heap as TEXT as a version 4 dump, with a null in the String and in the array. */
    static String phd4(String name) throws Exception {
        String f = dir.resolve(name).toString();
        // The String class is given 8, and its object 0x1040 prints with size 8 in the round trip;
        // the primitive arrays take a type and a count, type 1 with 3 elements printing as char[]
        // of 6 bytes and type 6 with 10 as int[] of 40.
        HeapdumpWriter w = new HeapdumpWriter(f);
        w.classDump(0x1000, 0, "java/lang/Object", 0, new int[0]);
        w.classDump(0x1010, 0x1000, "java/lang/String", 8, new int[] {0x1000});
        w.objectDump(0x1040, 0x1010, new int[] {0x1060, 0});
        w.primitiveArrayDump(0x1060, 1, 3);
        w.objectArrayDump(0x1080, 0x1010, new int[] {0x1040, 0, 0x1040});
        w.primitiveArrayDump(0x10a0, 6, 10);
        // The writer must be closed before any tool reads the file.
        w.close();
        return f;
    }

    /** Exit code, then stdout and stderr together. */
    static String[] run(File cwd, String tool, String... args) throws Exception {
        // Headless, so GUI tools can run without a display; the child uses this JVM and the test
        // classpath.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "com.ibm.jvm.ras.findroots." + tool));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, and the working directory matters for tools that look for
        // files relative to it.
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; the exit
        // code is returned as a string in slot 0.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {"" + p.waitFor(), out};
    }

    @Test
    void condenseOfAVersion4DumpKeepsArrayNames() throws Exception {
        String out = dir.resolve("c4.phd").toString();
        assertEquals("0", run(dir.toFile(), "Condense", "-o", out, phd4("in4.phd"))[0]);
        String printed = run(dir.toFile(), "Print", out)[1];
        assertTrue(printed.contains("array of char") && printed.contains("array of int"), printed);
    }

    @Test
    void aVersion4DumpWiderThan32BitsIsWarnedOf() throws Exception {
        Path f = dir.resolve("wide4.phd");
        // Written field by field: the header string, version 4, a UTF string, a record tagged 1
        // with address 0x1000 and the name java/lang/Object, a record tagged 2 whose address
        // 0x100001000 needs 33 bits, and a closing 0 byte.
        try (DataOutputStream d = new DataOutputStream(Files.newOutputStream(f))) {
            d.writeUTF("portable heap dump");
            d.writeInt(4);
            d.writeUTF("test");
            d.writeByte(1);
            d.writeLong(0x1000);
            d.writeLong(0);
            d.writeUTF("java/lang/Object");
            d.writeInt(8);
            d.writeInt(0);
            d.writeByte(2);
            d.writeLong(0x100001000L);
            d.writeLong(0x1000);
            d.writeInt(0);
            d.writeByte(0);
        }
        String out = run(dir.toFile(), "Print", f.toString())[1];
        assertTrue(out.contains("Warning! found address range greater than 32 bits"), out);
    }

    @Test
    void v4RoundTripPrintsTheTextForm() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The constructor prints the text form to the stream, which flushes on each write.
        new PrintHeapdump(phd4("r.phd"), new PrintStream(bytes, true));
        String out = bytes.toString();
        assertTrue(out.startsWith("// Version: "), out);
        // The first line is skipped because the text after "// Version: " is not fixed; classes
        // print size 0, nulls are left out of the ref lists, char[3] is 6 bytes, the three-slot
        // array 12, and int[10] 40.
        assertEquals("0x00001000 [0] class java/lang/Object\n\t\n"
            + "0x00001010 [0] class java/lang/String\n\t0x00001000 \n"
            + "0x00001040 [8] java/lang/String\n\t0x00001060 \n"
            + "0x00001060 [6] char[]\n"
            + "0x00001080 [12] array of java/lang/String\n\t0x00001040 0x00001040 \n"
            + "0x000010a0 [40] int[]\n// EOF: Total Objects 6\n", out.substring(out.indexOf('\n') + 1));
    }

    @Test
    void heapdumpTestComparesTheStandInsPair() throws Exception {
        // A directory of its own, because HeapdumpTest writes heapdump1.phd and heapdump1.txt in
        // its working directory and reports finding them there.
        File cwd = Files.createDirectory(dir.resolve("hdt")).toFile();
        String out = run(cwd, "HeapdumpTest")[1];
        assertTrue(out.contains("found dump file ./heapdump1.phd") && out.contains("found dump file ./heapdump1.txt"), out);
        assertFalse(out.contains("not equal") || out.contains("unexpected") || out.contains("Unexpected"), out);
    }

    @Test
    void gzippedDumpsPrintAsThePlainOnes() throws Exception {
        String v3 = dir.resolve("g3.phd").toString();
        // true opens the file for writing, as at the Heapdump calls further down, where false
        // opens one for reading.
        Heapdump h = new Heapdump(v3, true);
        h.stringDump("Node");
        h.objectDump(0x1000, 0, 0, 16, new int[] {0x1010});
        h.objectDump(0x1010, 0, 0, 16, new int[0]);
        h.close();
        for (String f : new String[] {v3, phd4("g4.phd")}) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // Closing the GZIP stream writes its trailer before gz is read.
            try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
                z.write(Files.readAllBytes(Path.of(f)));
            }
            String plain = run(dir.toFile(), "Print", f)[1];
            String zipped = run(dir.toFile(), "Print", file("z.phd", gz.toByteArray()))[1];
            assertTrue(plain.contains("total count"), plain);
            // The output for the gzipped file must equal the plain one exactly.
            assertEquals(plain, zipped);
        }
    }

    @Test
    void explorerPrintsStatisticsWithoutWindow() throws Exception {
        // The same text with and without a version header, then the version 4 form; with the extra
        // argument Explorer must exit with 0, report the phases and 4 refs, resolve every ref and
        // write the input path plus .xml.
        String withHeader = file("h.txt", ("// Version: test\n" + TEXT).getBytes());
        String noHeader = file("n.txt", TEXT.getBytes());
        for (String f : new String[] {withHeader, noHeader, phd4("e.phd")}) {
            String[] r = run(dir.toFile(), "Explorer", f, "x");
            assertEquals("0", r[0], r[1]);
            assertTrue(r[1].contains("phase 2 complete") && r[1].contains("total refs = 4"), r[1]);
            assertFalse(r[1].contains("could not resolve"), r[1]);
            assertTrue(new File(f + ".xml").exists());
        }
    }

    /**
     * Depth-first search of the component tree for the first component of the type; null when
     * there is none.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) return type.cast(x);
            if (x instanceof Container) {
                T t = find((Container)x, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Types id into the frame's "Find id:" field and returns the selection it leads to. */
    static String findId(JFrame frame, JTree tree, String id) throws Exception {
        JTextField field = find(frame.getContentPane(), JTextField.class);
        // The text is set and the action fired on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(id);
            field.postActionEvent();
        });
        // Waits until the events queued before it on the event thread have run, so the selection
        // read below is the one the search led to.
        SwingUtilities.invokeAndWait(() -> { });
        // null when nothing is selected, else the label of the selected node.
        return tree.getSelectionPath() == null ? null : "" + tree.getSelectionPath().getLastPathComponent();
    }

    static List<String> children(TreeModel m, Object node) {
        List<String> l = new ArrayList<>();
        // Each child's label, from toString, in model order.
        for (int i = 0; i < m.getChildCount(node); i++) l.add("" + m.getChild(node, i));
        return l;
    }

    @Test
    void explorerWindowShowsRefsAndFindsIds() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Explorer e = new Explorer(new String[] {file("w.txt", TEXT.getBytes())});
        // Waits for the window building queued on the event thread to finish before the model is
        // read.
        SwingUtilities.invokeAndWait(() -> { });
        TreeModel m = e.tree.getModel();
        Object root = m.getRoot();
        // The root lists the objects that no other object refers to: 1000 is held by 1010, 1040 by
        // 1080 and 1060 by 1040, which leaves 1010, 1080 and 10a0.
        assertEquals(List.of("0x1010 class java/lang/String", "0x1080 array of java/lang/String", "0x10a0 primitive array 10 10"), children(m, root));
        Object array = m.getChild(root, 1);
        // The array shows 1040 once for each of its two slots.
        assertEquals(List.of("0x1040 java/lang/String", "0x1040 java/lang/String"), children(m, array));
        // The second slot must report index 1, not 0, though both nodes show the same text.
        assertEquals(1, m.getIndexOfChild(array, m.getChild(array, 1)));
        assertEquals(List.of("0x1060 primitive array 5 14"), children(m, m.getChild(array, 1)));
        // abcd is valid hex but no object has that id, so nothing is selected.
        assertNull(findId(e.frame, e.tree, "abcd"));
        assertEquals("0x1060 primitive array 5 14", findId(e.frame, e.tree, "0x1060"));
        // The path is root, 1080, 1040 and 1060: four nodes.
        assertEquals(4, e.tree.getSelectionPath().getPathCount());
        e.frame.dispose();
    }

    @Test
    void treeViewerShowsPrintTreesAndFindsIds() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        String f = phd4("t.phd");
        // The PrintDomTree and PrintComponents outputs are saved as files that TreeViewer can
        // open.
        String dom = file("dom.txt", run(dir.toFile(), "PrintDomTree", f)[1].getBytes());
        String comp = file("comp.txt", run(dir.toFile(), "PrintComponents", f)[1].getBytes());
        // three top-level lines in a file shorter than its first two bytes read as a length
        String three = file("three.txt", "10 0x1000 A\n   4 0x1010 B\n5 0x1020 C\n1 0x1030 D\n".getBytes());
        // Each case is the file, the expected root label, the id to search for and the node it
        // must select; the three-root file's root counts 10 + 5 + 1 = 16.
        String[][] cases = {{dom, "3 0x1080 array of java/lang/String", "1060", "1 0x1060 array of char"},
            {comp, "3 0x1080 array of java/lang/String", "1040", "2 0x1040 java/lang/String"},
            {three, "16 total in 3 roots", "1010", "4 0x1010 B"}};
        for (String[] c : cases) {
            TreeViewer v = new TreeViewer(new String[] {c[0]});
            Object root = v.model.getRoot();
            assertEquals(c[1], "" + root);
            // == compares the very string placed in the array, which marks the three-root case.
            if (c[0] == three) assertEquals(List.of("10 0x1000 A", "5 0x1020 C", "1 0x1030 D"), children(v.model, root));
            assertEquals(c[3], findId(v.frame, v.tree, c[2]));
            v.frame.dispose();
        }
    }

    @Test
    void twoVersion4DumpsReadInOneProcessKeepTheirClassNames() throws Exception {
        for (String name : new String[] {"s1", "s2"}) {
            String in = phd4(name + ".phd"), out = dir.resolve(name + ".v3.phd").toString();
            // Reads each version 4 input in this process and writes it through the version 3
            // writer w; two rounds in one process check that the second dump keeps its class
            // names.
            Heapdump w = new Heapdump(out, true);
            new Heapdump(in, false).parse(in, w);
            w.close();
            String printed = run(dir.toFile(), "Print", out)[1].replaceAll(" +", " ");
            assertTrue(printed.contains("object 1040 24 java/lang/String"), printed);
        }
    }

    @Test
    void explorerCountsEachAddressDropOnce() throws Exception {
        // The second object's address is below the first one's, and Explorer must report switches
        // = 1 for that one drop, not 2.
        String f = file("drop.txt", "0x00001040 [16] java/lang/Object\n\t\n0x00001000 [16] java/lang/Object\n\t\n// EOF\n".getBytes());
        String out = run(dir.toFile(), "Explorer", f, "x")[1];
        assertTrue(out.contains("switches = 1 ") && !out.contains("switches = 2 "), out);
    }

    @Test
    void convertReadsOnPastAMonitorRootAndABadChildAddress() throws Exception {
        // a second heap dump record: a monitor-used root, then one more String
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(ConvertTest.hprof());
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(h);
        // Tag 0x07 followed by the id 0x1040; then one more String, 0x10c0, referring to 0x1060.
        hd.writeByte(0x07); hd.writeInt(0x1040);
        hd.writeByte(0x21); hd.writeInt(0x10c0); hd.writeInt(0); hd.writeInt(0x1010); hd.writeInt(4); hd.writeInt(0x1060);
        // Appended as a second heap dump record after the whole first file.
        ConvertTest.record(d, 0x0c, h.toByteArray());
        // two spaces between the children of 1080, and one more record after it
        String trace = ConvertTest.TRACE.replace("1040 1040", "1040  1040") + "no 1090 0 java/lang/Object\n";
        // The HPROF now has 6 objects and 5 links, one more String with one ref; the trace gains
        // 1090 with no refs, so its count rises to 6 while its links stay at 4.
        String[][] cases = {{file("m.hprof", b.toByteArray()), "object 10c0 12 java/lang/String", "total count 6 total links 5"},
            {file("b.jt", trace.getBytes()), "object 1090 8 java/lang/Object", "total count 6 total links 4"}};
        for (String[] c : cases) {
            assertEquals("0", run(dir.toFile(), "Convert", c[0])[0]);
            String out = run(dir.toFile(), "Print", c[0] + ".phd")[1].replaceAll(" +", " ");
            assertTrue(out.contains(c[1]) && out.contains(c[2]), out);
        }
    }

    @Test
    void textDumpsEndingEarlyFailInsteadOfHanging() throws Exception {
        // A file of comment lines only, and a file cut off inside a size: both must throw rather
        // than loop.
        String comments = file("c.txt", "// Version: test\n// EOF: Total Objects 0\n".getBytes());
        String cut = file("cut.txt", "0x00001010 [30".getBytes());
        // Runs the block in another thread and abandons it after 20 seconds, so a hang fails the
        // test instead of stalling the run.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertThrows(IOException.class, () -> new VersionDetector(new LineNumberReader(new StringReader("// Version: test\n// EOF\n"))));
            for (String f : new String[] {comments, cut}) {
                assertThrows(Error.class, () -> new com.ibm.jvm.ras.findroots.explorer.TextHeapDumpReader(null, f));
            }
        });
    }

    @Test
    void treeViewerFindIgnoresAnIdThatIsNotHex() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The id xyz is not hex and must select nothing without an error, while 1010 with no 0x
        // prefix still finds B.
        TreeViewer v = new TreeViewer(new String[] {file("nothex.txt", "10 0x1000 A\n   4 0x1010 B\n".getBytes())});
        assertNull(findId(v.frame, v.tree, "xyz"));
        assertEquals("4 0x1010 B", findId(v.frame, v.tree, "1010"));
        v.frame.dispose();
    }
}
