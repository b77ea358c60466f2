/*
 * Runs the Convert tool in a child JVM on each input kind it accepts and checks the .phd it writes
 * beside the input by running Print on it. The inputs are built in a shared temporary directory:
 * FormatsTest's text dump, a binary HPROF file assembled in memory by hprof and record, a
 * line-based trace in two charsets, a digraph, and a sample svcdump. TRACE, record and hprof are
 * also used by FormatsTest. One test launches Convert itself with a time limit because the shared
 * run helper waits for the tool's output to end.
 */
package com.ibm.jvm.ras.findroots;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.ras.sample.SampleSvcdump;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Convert on each input kind, then Print (and PrintComponents for the digraph) on its result.
 */
class ConvertTest {

    /**
     * Static, so all tests share one directory and the inputs need distinct names.
     */
    @TempDir
    static Path dir;

    /**
     * Five records at 1000 to 1080 give total count 5, and the refs 1010 to 1000, 1040 to 1060 and
     * 1080 to 1040 twice give total links 4.
     */
    static final String TRACE = "***\nnc 1000 0 java/lang/Object\nnc 1010 0 java/lang/String 1000\n"
        + "no 1040 0 java/lang/String 1060\nab 1060 0 3\nno 1080 0 [Ljava/lang/Object; 1040 1040\n";

    /**
     * One HPROF record: a tag byte, a 4-byte time of 0, the 4-byte body length, then the body.
     */
    static void record(DataOutputStream d, int tag, byte[] body) throws Exception {
        d.writeByte(tag);
        d.writeInt(0);
        d.writeInt(body.length);
        d.write(body);
    }

    /**
     * Classes Object and String (a static ref to Object, one ref field), a String referring to a
     * char[3], and an Object[2] holding the String and null.
     */
    static byte[] hprof() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // HPROF header: the NUL-terminated format name, 4-byte ids, and an 8-byte timestamp of 0.
        d.writeBytes("JAVA PROFILE 1.0.1\0");
        d.writeInt(4);
        d.writeLong(0);
        String[] names = {"java/lang/Object", "java/lang/String", "[Ljava/lang/Object;"};
        int[] classes = {0x1000, 0x1010, 0x1090};
        // For each class, a tag 1 string record with id i + 1 holding the name, then a tag 2
        // load-class record with serial i + 1, the class object id, stack serial 0 and the name's
        // string id.
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream u = new DataOutputStream(b);
            u.writeInt(i + 1);
            u.writeBytes(names[i]);
            record(d, 1, b.toByteArray());
            // Clears the bytes of the string record so that u writes the load-class body from the
            // start of b.
            b.reset();
            u.writeInt(i + 1);
            u.writeInt(classes[i]);
            u.writeInt(0);
            u.writeInt(i + 1);
            record(d, 2, b.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(b);
        // Class dumps (0x20) for Object and String only: super is 0 for Object and 0x1000 for
        // String, five zero ids follow, instance size is c * 4, no constants, and String alone
        // gets one static object field (type 2) set to 0x1000 and one object instance field.
        for (int c = 0; c < 2; c++) {
            h.writeByte(0x20);
            h.writeInt(classes[c]);
            h.writeInt(0);
            h.writeInt(c == 0 ? 0 : 0x1000);
            for (int i = 0; i < 5; i++) h.writeInt(0);
            h.writeInt(c * 4);
            h.writeShort(0);
            h.writeShort(c);
            if (c == 1) {
                h.writeInt(1); h.writeByte(2); h.writeInt(0x1000);
            }
            h.writeShort(c);
            if (c == 1) {
                h.writeInt(2); h.writeByte(2);
            }
        }
        // Instance dump of the String 0x1040: its 4 bytes of field data are the one reference,
        // 0x1060.
        h.writeByte(0x21); h.writeInt(0x1040); h.writeInt(0); h.writeInt(0x1010); h.writeInt(4); h.writeInt(0x1060);
        // Primitive array 0x1060 of 3 elements of type 5, char; its 6 bytes are big-endian a, b
        // and c.
        h.writeByte(0x23); h.writeInt(0x1060); h.writeInt(0); h.writeInt(3); h.writeByte(5); h.writeBytes("\0a\0b\0c");
        // Object array 0x1080 of 2 elements of class 0x1090: the String 0x1040 and null.
        h.writeByte(0x22); h.writeInt(0x1080); h.writeInt(0); h.writeInt(2); h.writeInt(0x1090); h.writeInt(0x1040); h.writeInt(0);
        // All heap sub-records go into a single heap dump record, tag 0x0c.
        record(d, 0x0c, b.toByteArray());
        return bytes.toByteArray();
    }

    static String write(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toString();
    }

    /**
     * The options come first and the input file last; Convert must exit with 0, its output is the
     * failure message, and Print then reads the input path plus .phd, with runs of spaces squeezed
     * to one so column widths do not matter.
     */
    static String convertAndPrint(String f, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        System.arraycopy(args, 0, cmd, 0, args.length);
        cmd[args.length] = f;
        String[] r = FormatsTest.run(dir.toFile(), "Convert", cmd);
        assertTrue(r[0].equals("0"), r[1]);
        return FormatsTest.run(dir.toFile(), "Print", f + ".phd")[1].replaceAll(" +", " ");
    }

    @Test
    void eachInputKindPrintsTheSameObjectsAndRefs() throws Exception {
        String out = convertAndPrint(write("t.txt", FormatsTest.TEXT.getBytes()));
        assertTrue(out.contains("object 1000 16 java/lang/Object") && out.contains("objarray 1080 20 java/lang/String")
            && out.contains("total count 6 total links 5"), out);
        out = convertAndPrint(write("x.hprof", hprof()));
        assertTrue(out.contains("class 1010 300 java/lang/String") && out.contains("object 1040 12 java/lang/String")
            && out.contains("objarray 1080 8 [Ljava/lang/Object;") && out.contains("total count 5 total links 4"), out);
        // Cp1047 is an EBCDIC code page, so the same trace must convert to the same heap whichever
        // of the two encodings it is written in.
        for (String charset : new String[] {"ISO-8859-1", "Cp1047"}) {
            out = convertAndPrint(write("j.jt", TRACE.getBytes(charset)), "-verbose");
            assertTrue(out.contains("object 1080 16 [Ljava/lang/Object;") && out.contains("total count 5 total links 4"), out);
        }
        // The edges 1-2, 2-3, 3-1 and 4-1 are split over lines with a comment line and a blank
        // line; they give 4 vertices and 4 links.
        out = convertAndPrint(write("g.digraph", "# a cycle below 4\n1-2 2-3\n\n3-1 4-1\n".getBytes()), "-old");
        assertTrue(out.contains("object 1 12 vertex") && out.contains("object 4 12 vertex") && out.contains("total count 4 total links 4"), out);
        // PrintComponents reads the .phd that Convert wrote; vertex 4 must head the tree, with the
        // cycle it reaches listed under it.
        out = FormatsTest.run(dir.toFile(), "PrintComponents", dir.resolve("g.digraph.phd").toString())[1];
        assertTrue(out.contains("4 0x4 vertex\n   3 #2 3\n"), out);
        String svc = dir.resolve("s.dmp").toString();
        // SampleSvcdump writes a sample svcdump to the given path.
        SampleSvcdump.main(new String[] {svc});
        out = convertAndPrint(svc);
        assertTrue(out.contains("class 1000b4 304 java/lang/String") && out.contains("object 1003e4 32 java/lang/String")
            && out.contains("objarray 10048c 24 java/lang/Object") && out.contains("total count 24 total links 9"), out);
        // With -old and -jvm 0 the String class prints size 84 instead of 304, while the count
        // stays 24.
        out = convertAndPrint(svc, "-old", "-jvm", "0");
        assertTrue(out.contains("class 1000b4 84 java/lang/String") && out.contains("total count 24"), out);
    }

    @Test
    void unknownFormatIsRefused() throws Exception {
        // Four bytes of no known format: Convert must say so and write no .phd.
        String f = Files.write(dir.resolve("u.bin"), new byte[] {1, 2, 3, 4}).toString();
        String out = FormatsTest.run(dir.toFile(), "Convert", f)[1];
        assertTrue(out.contains("Unknown data format"), out);
        assertFalse(new File(f + ".phd").exists());
    }

    @Test
    void textDumpWithoutFinalNewlineConverts() throws Exception {
        // The last line ends after a reference with no newline.
        String f = write("nonl.txt", "0x00001000 [16] java/lang/Object\n\t\n0x00001010 [304] class java/lang/String\n\t0x00001000 ".getBytes());
        // Launched here rather than through FormatsTest.run, which reads output until the child
        // ends and would block forever if Convert never did; output is discarded and the wait is
        // bounded.
        Process p = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.ibm.jvm.ras.findroots.Convert", f))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills the child if it is still running so it cannot outlive the test; it does nothing to
        // a process that has ended.
        p.destroyForcibly();
        assertTrue(ended, "Convert did not end");
        String out = FormatsTest.run(dir.toFile(), "Print", f + ".phd")[1].replaceAll(" +", " ");
        // Two records and the one ref from String to Object.
        assertTrue(out.contains("class 1010 304 java/lang/String") && out.contains("total count 2 total links 1"), out);
    }
}
