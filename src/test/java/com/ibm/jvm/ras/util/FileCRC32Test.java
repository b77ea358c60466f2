/*
 * Checks two command-line checksum tools and the IntegerMap self-test by capturing what their main
 * methods print. Each tool is expected to print one line per file argument: the path, a space and
 * the CRC32 of the file's bytes, which java.util.zip.CRC32 computes here for comparison. The run
 * helper swaps System.out for a buffer around one call and returns the trimmed text.
 */
package com.ibm.jvm.ras.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCRC32Test {

    @TempDir
    Path dir;

    @Test
    void bothMainsPrintNameAndCrcOfEachFile() throws Exception {
        // 500 copies of this 23-byte line make an 11500-byte file.
        byte[] data = "some bytes to checksum\n".repeat(500).getBytes();
        File f = Files.write(dir.resolve("data.bin"), data).toFile();
        CRC32 crc = new CRC32();
        crc.update(data);
        String expected = f.getPath() + " " + crc.getValue();

        assertEquals(expected, run(() -> FileCRC32.main(new String[] {f.getPath()})));
        // The fully qualified name is needed because the simple name FileCRC32 already means the
        // class in this package; both tools must print the same line.
        assertEquals(expected, run(() -> com.ibm.dtfj.sov.utils.FileCRC32.main(new String[] {f.getPath()})));
    }

    @Test
    void aMissingFileDoesNotStopTheOthers() throws Exception {
        File f = Files.write(dir.resolve("data.bin"), new byte[] {1, 2, 3}).toFile();
        CRC32 crc = new CRC32();
        crc.update(new byte[] {1, 2, 3});
        String missing = dir.resolve("missing.bin").toString();

        // A path that cannot be read is expected to print its name with 0, and the next argument
        // must still be checksummed. The two lines are joined by a newline because trim only
        // strips the final separator.
        assertEquals(missing + " 0\n" + f.getPath() + " " + crc.getValue(),
            run(() -> FileCRC32.main(new String[] {missing, f.getPath()})));
    }

    @Test
    void integerMapSelfTestFinishes() throws Exception {
        // The self-test must print exactly finished! and nothing else.
        assertEquals("finished!", run(() -> IntegerMap.main(new String[0])));
    }

    interface Main {
        void run() throws Exception;
    }

    /**
     * System.out is shared by the whole JVM, so the finally block restores it even when main
     * throws. The stream autoflushes, so the buffer is complete when read, and trim drops the
     * trailing line separator.
     */
    static String run(Main main) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString().trim();
    }
}
