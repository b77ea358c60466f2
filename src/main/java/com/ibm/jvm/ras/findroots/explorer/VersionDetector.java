/*
 * Reads the start of a text heap dump, apart from the reader's own stream, to tell whether object
 * lines carry a flags field; TextHeapDumpReader asks hasFlags before skipping flags on each line.
 * An optional version header and any '//' lines are passed over first.
 */
package com.ibm.jvm.ras.findroots.explorer;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

class VersionDetector {

  public VersionDetector(String filename)
      throws IOException {
    LineNumberReader ln = new LineNumberReader(new FileReader(filename));
    try {
      detect(ln);
    } finally {
      ln.close();
    }
  }

  private void detect(LineNumberReader ln)
      throws IOException {
    String line = ln.readLine();
    int start = VERSIONSTR.length();
    String firstLine = null;

    if (line != null && line.startsWith(VERSIONSTR)) {
      start++;
      // the build id is not used
      String buildId = line.substring(start);
    }
    else {
      firstLine = line;
    }

    // A file that is empty or has only comment lines fails here with an IOException.
    while (firstLine == null || firstLine.startsWith("//")) {
      firstLine = ln.readLine();
      if (firstLine == null) {
        throw new IOException("No object line found before end of file at line " + ln.getLineNumber());
      }
    }

    // the size marker '[' or the flags marker '<' follows an 8 or 16 digit address
    for (int i = 11; i < 20; i += 8) {
      // With 8 hex digits, "0x", the digits and a space put the marker at index 11; with 16
      // digits, at 19.
      if (firstLine.length() <= i) {
        throw new IOException("No size start marker at position " + i + " on line " + ln.getLineNumber()
                        + " :" + firstLine);
      }
      if (firstLine.charAt(i) == '[') {
        flags = false;
        break;
      }
      if (firstLine.charAt(i) == '<') {
        flags = true;
        break;
      }
      if (i == 19) {
        throw new IOException("No size start marker at position " + i + " on line " + ln.getLineNumber()
                        + " :" + firstLine);
      }
    }
    ln.close();
  }

  /**
   * Set by detect; '[' at the marker position means no flags.
   */
  private boolean flags;

  public boolean hasFlags() {
    return flags;
  }

  static final String VERSIONSTR = "// Version: ";
}
