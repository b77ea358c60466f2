package com.ibm.jvm.ras.findroots.explorer;

import com.ibm.jvm.ras.util.MutableString;
import com.ibm.jvm.ras.util.NumberStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.PushbackInputStream;

import javax.swing.ProgressMonitor;

/**
 * Reads a text heap dump. After the header line, each object line has the form
 * "0x&lt;address&gt; [&lt;flags&gt; ][&lt;size&gt;] &lt;name&gt;". Lines for instances, classes and
 * object arrays are followed by a tab-indented line of space-separated
 * referenced addresses.
 */

public class TextHeapDumpReader {

  // element type codes passed to primitiveArrayDump
  static final int TYPE_BOOLEAN = 4;
  static final int TYPE_CHAR = 5;
  static final int TYPE_FLOAT = 6;
  static final int TYPE_DOUBLE = 7;
  static final int TYPE_BYTE = 8;
  static final int TYPE_SHORT = 9;
  static final int TYPE_INT = 10;
  static final int TYPE_LONG = 11;

  boolean dbg = false, test = false;

  /**
   * Shared by all records: cleared before each reference line and rewound before the handler sees
   * it.
   */
  NumberStream refStream = new NumberStream(false);

  TextHeapDumpListener handler;

  ProgressMonitor monitor;
  VersionDetector versionDetector;
  int fileLength;
  int line;
  PushbackInputStream input;
  long[] refsTest;

  public TextHeapDumpReader(TextHeapDumpListener handler, String filename, ProgressMonitor monitor) {
    this.handler = handler;

    this.monitor = monitor;
    try {
      if (monitor != null) {
        // Progress is measured in bytes of the file consumed.
        fileLength = (int) new File(filename).length();
        monitor.setMaximum(fileLength);
      }
      // The whole file is parsed here, so every handler callback runs before the constructor
      // returns.
      try {
        parse(filename);
      } finally {
        if (input != null) {
          input.close();
        }
      }
    } catch (Exception ioe) {
      ioe.printStackTrace();
      // Any failure, including a malformed line, reaches the caller as an Error.
      throw new Error("Unexpected exception: "+ioe);
    }
  }

  // Convenience constructor for the absence of a progress monitor
  public TextHeapDumpReader(TextHeapDumpListener handler, String filename) {
    this(handler, filename, null);
  }

  // Reads one "0x"-prefixed hex number of up to 16 digits. Returns -1 at the end
  // of a line or at a "//" comment, and throws EOFException at the end of the file.
  long readHexAddress()
      throws Exception {
    int c1 = input.read();

    // Only one carriage return is skipped before the line feed.
    if (c1 == 0xd) {
      // ignore carriage returns
      c1 = input.read();
    }
    if (c1 == 0xa) {
      // end of line ends the field
      return -1;
    }

    int c2 = input.read();
    {
      // Two characters must be present; end of file between them also ends the read.
      if (c1 == -1 || c2 == -1) {
        throw new EOFException();
      }
      if ((c1 == '/' && c2 == '/')) {
        return -1; // a comment line ends the data
      }
    }
    {
      if (!(c1 == '0' && (c2 == 'x' || c2 == 'X'))) {
        throw new Exception("Bad line found at line " + line
                        + " c1 = " + c1
                        + " c2 = " + c2);
      }
      long unsigned = 0;
      for (int nib = 0; nib < 16; nib++) {
        int n = input.read();
        if (n == ' ' || n == 0xd || n == 0xa) {
          // The caller reads this terminator next, and for references it must be a space.
          input.unread(n); // leave the terminator for the caller
          break;
        }
        int bn;
        if (n >= '0' && n <= '9') {
          bn = n - '0';
        }
        else if (n >= 'a' && n <= 'f') {
          bn = 10 + n - 'a';
        }
        else if (n >= 'A' && n <= 'F') {
          bn = 10 + n - 'A';
        }
        else {
          throw new Exception("Bad char in hex number: " + ((char) n));
        }
        // For example "0x1f" gives 1 * 16 + 15 = 31.
        unsigned = unsigned * 16 + bn;
      }
      return unsigned;
    }
  }

  void parse(String filename)
      throws Exception {
    // Opens the file on its own to decide whether object lines carry a flags field.
    versionDetector = new VersionDetector(filename);

    FileInputStream fis = new FileInputStream(filename);
    // Pushback is required because readHexAddress unreads the character that ends a number.
    input = new PushbackInputStream(new BufferedInputStream(fis, 100000));
    int c = 0;
    MutableString p = new MutableString();

    if (test) {
      System.out.println("test mode is on");
    }
    // skip the header line; a dump without one starts with its first object
    c = input.read();
    if (c == '/') {
      do {
        c = input.read();
      } while (c != '\n' && c != -1);
    }
    else if (c != -1) {
      input.unread(c);
    }

    if (monitor != null) {
      monitor.setProgress(0);
    }
    line = 2; // the header is line 1

    for (;;) {
      if (monitor != null) {
        // available() does not count bytes already held in the 100000-byte buffer, so the reported
        // position can run ahead of parsing by up to that much.
        if (line % 4096 == 0) {
          monitor.setProgress(fileLength - fis.available());
        }
      }

      long address;
      { // get address of object or array or class
        address = readHexAddress();

        // A blank line or a "//" line ends the whole parse, not just this record.
        if (address == -1) {
          break;
        }
      }
      // skip the space terminating the address
      input.read();
      if (versionDetector.hasFlags()) {
        // skip the flags up to the closing '>' and the space after it
        do {
          c = input.read();

          if (c == -1) {
            break;
          }
        } while (c != '>');
        input.read();
      }

      // get declared size of instance/array/class
      if ((c = input.read()) != '[') {
        throw new Exception("Missing size marker '[' on line " + line);
      }
      int size = 0;
      // Decimal digits, e.g. "[24]" gives 24.
      while ((c = input.read()) != ']') {
        if (c == -1) {
          throw new EOFException();
        }
        size = size * 10 + Character.digit((char) c, 10);
      }
      // skip the space terminating the size
      input.read();

      p.clear();
      while ((c = input.read()) != '\n' && c != -1) {
        if (c == '\r') {
          continue;
        }
        p.append((char) c);
      }

      // The element count is the byte size divided by the element width, e.g. int[] with size 40
      // gives 10 elements.
      if (p.startsWith("primitive array")) {
        handler.primitiveArrayDump(address, TYPE_CHAR, size / 2);
      }
      else if (p.startsWith("byte[]")) {
        handler.primitiveArrayDump(address, TYPE_BYTE, size);
      }
      else if (p.startsWith("char[]")) {
        handler.primitiveArrayDump(address, TYPE_CHAR, size / 2);
      }
      else if (p.startsWith("short[]")) {
        handler.primitiveArrayDump(address, TYPE_SHORT, size / 2);
      }
      else if (p.startsWith("int[]")) {
        handler.primitiveArrayDump(address, TYPE_INT, size / 4);
      }
      else if (p.startsWith("long[]")) {
        handler.primitiveArrayDump(address, TYPE_LONG, size / 8);
      }
      else if (p.startsWith("float[]")) {
        handler.primitiveArrayDump(address, TYPE_FLOAT, size / 4);
      }
      else if (p.startsWith("double[]")) {
        handler.primitiveArrayDump(address, TYPE_DOUBLE, size / 8);
      }
      else
        if (p.startsWith("bool[]")) {
          handler.primitiveArrayDump(address, TYPE_BOOLEAN, size);
        }
        else {
          // Counts the reference line; the object line itself is counted at the end of the loop.
          line++;
          int refCount = 0;

          // The reference line must exist and start with a tab even when it lists no addresses.
          if ((c = input.read()) != '\t') {
            throw new Exception("Expected \\t... on line " + line);
          }
          refStream.clear();

          for (;;) {
            // Lines with many references also update progress, but only past 1000 references and
            // every 4096th.
            if (monitor != null
                && refCount > 1000)
            {
              if (refCount % 4096 == 0) {
                monitor.setProgress(fileLength - fis.available());
              }
            }

            long a = readHexAddress();

            if (a == -1) {
              break;
            }
            // null references are written as 0x0 and are not recorded
            if (a != 0x0) {
              refStream.writeLong(a);
              if (test) {
                // Test mode keeps a second copy so the NumberStream round trip can be checked; it
                // starts at 100000 entries and doubles when full.
                if (refsTest == null) {
                  refsTest = new long[100000];
                }
                else if (refCount == refsTest.length) {
                  long[] newRefs = new long[refCount * 2];
                  System.arraycopy(refsTest, 0, newRefs, 0, refCount);
                  refsTest = newRefs;
                }
                refsTest[refCount] = a;
              }
              ++refCount;
            }

            // each reference is followed by a space
            c = input.read();
            if (c != ' ') {
              throw new Error("Bad format, expecting space at line " + line);
            }
          }
          // The handler reads the references from the start.
          refStream.rewind();
          if (test) {
            for (int i = 0; i < refCount; i++) {
              long val = refStream.readLong();

              if (val != refsTest[i]) {
                throw new Error("at addr 0x" + hex(address) + " and index " + i + " expected "
                                + hex(refsTest[i]) + " but found " + hex(val));
              }
            }
            refStream.rewind();
          }
          if (dbg) {
            System.out.println("end parsing refs");
          }

          if (p.startsWith("class ")) {
            // The name is passed without its "class " prefix, and the declared size fills the last
            // argument.
            handler.classDump(address, p.delete(0, 6), refStream, refCount, size);
          }
          else if (p.startsWith("array of ")) {
            // Passes the text after the 9-character "array of " prefix.
            handler.objectArrayDump(address, p.delete(0, 9), refStream, refCount, size);
          }
          else {
            handler.instanceDump(address, p, refStream, refCount, size);
          }
        }
      line++;

    }
  }

  static String hex(long word) {
    return Long.toHexString(word);
  }
}
