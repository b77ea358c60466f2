/*
 * Triggers a JVM heap dump by reflection, converts the resulting phd dump to text with
 * PrintHeapdump, and compares that text line by line with the text dump written alongside it,
 * printing differences on stdout. The constructor does all the work, and every failure ends up in
 * its single catch block. The current lines and their readers are kept in fields so that error()
 * can report where the two files part ways.
 */
package com.ibm.jvm.ras.findroots;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.LineNumberReader;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class HeapdumpTest
{
    /**
     * test harness. Takes a phd heap dump and a java heapdump,
     * converts the phd dump using PrintHeapdump, and compares it
     * with the java dump.  It reports differences on stdout
     */
    public static void main(String[] argv)
    {
        new HeapdumpTest();
    }

    /**
     * runs the test.
     */
    HeapdumpTest()
    {
        try {
            // parse a trivial document so the XML parser is loaded early
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse
                (new ByteArrayInputStream("<root></root>".getBytes()));

            // create a dump using com.ibm.jvm.ras.Dump.HeapDump
            Class dumpClass = Class.forName("com.ibm.jvm.ras.Dump");
            // HeapDump is looked up by name and run on a fresh instance, so the files it writes
            // must exist in the current directory before the search below.
            dumpClass.getMethod("HeapDump").invoke(dumpClass.newInstance());

            // find the dump files in the cwd
            File [] files = new File(".").listFiles
                (new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.startsWith("heapdump");
                        }
                    });
            File phd = null;
            File txt = null;
            // If several files match, the last phd and the last txt in listFiles order are the
            // ones used; if none matches, the null file is used at the conversion step, and the
            // resulting exception is printed by the catch at the end.
            for (int i=0; i<files.length; i++) {
                System.out.println("found dump file " + files[i]);
                if (files[i].getName().endsWith("phd")) {
                    phd = files[i];
                }
                if (files[i].getName().endsWith("txt")) {
                    txt = files[i];
                }
            }

            File temp = File.createTempFile("phd", "txt");
            FileOutputStream fileout = new FileOutputStream(temp);
            BufferedOutputStream bufout = new BufferedOutputStream(fileout);
            PrintStream dataout = new PrintStream(bufout);
            System.out.println("now do the print to " + temp.getPath());
            new PrintHeapdump(phd.getName(), dataout);
            // Closing flushes the buffered stream, so the temp file is complete before it is read
            // back.
            dataout.close();

            phdReader = new LineNumberReader
                (new FileReader(temp));
            txtReader = new LineNumberReader
                (new FileReader(txt));

            while (true) {
                phdLine = phdReader.readLine();
                txtLine = txtReader.readLine();

                // Both files ending together is the only way the loop finishes without printing a
                // message.
                if ((phdLine == null) && (txtLine == null)) {
                    break;
                }
                if (phdLine == null) {
                    System.out.println("unexpected end to phd file");
                    break;
                }
                if (txtLine == null) {
                    System.out.println("unexpected end to txt file");
                    break;
                }
                // Both lines are lowercased, so hex digits and words that differ only in case
                // count as equal.
                phdLine = phdLine.toLowerCase();
                txtLine = txtLine.toLowerCase();
                if (phdLine.equals(txtLine)) {
                    continue;
                }
                // Lines whose text differs but that both start with 0x are compared by value, so
                // differing zero padding is accepted; the matching value is then printed.
                if (phdLine.startsWith("0x")) {
                    if (txtLine.startsWith("0x")) {
                        long phdNum = parseLong(phdLine);
                        long txtNum = parseLong(txtLine);
                        if (phdNum != txtNum) {
                            error("numbers not equal");
                            break;
                        }
                        System.out.println("num = " + Long.toHexString(phdNum));
                        continue;
                    } else {
                        error("lines not equal");
                        break;
                    }
                }
                error("lines not equal");
                break;
            }
            phdReader.close();
            txtReader.close();
        } catch (Exception e) {
            System.out.println("Unexpected exception: " + e);
        }
    }

    /**
     * parse hex number
     */
    long parseLong(String input) throws Exception
    {
        // The caller has already lowercased the line, so only the lowercase prefix is checked.
        // Example: "0x1f a" becomes "1f a", the space is at 2, and "1f" parses to 31.
        if (input.startsWith("0x")) {
            input = input.substring(2);
        }
        int last = input.indexOf(' ');
        if (last == -1) {
            last = input.length();
        }
        return Long.parseLong(input.substring(0, last), 16);
    }

    /**
     * report error
     */
    void error(String message)
    {
        // getLineNumber gives the count of lines read so far, which is the number of the line just
        // compared.
        System.out.println(message + " at " +
            phdReader.getLineNumber() + " in phd and " +
            txtReader.getLineNumber() + " in txt:");
        System.out.println("< " + phdLine);
        System.out.println("> " + txtLine);
    }

    // current input line
    String phdLine;
    String txtLine;

    // input file readers
    LineNumberReader phdReader;
    LineNumberReader txtReader;
}
