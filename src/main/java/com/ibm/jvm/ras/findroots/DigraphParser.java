/*
 * Reads a text digraph of space-separated from-to pairs and passes each edge to the handler's
 * addEdge. Constructing the parser parses the whole file at once. Blank lines and lines starting
 * with '#' are skipped.
 */
package com.ibm.jvm.ras.findroots;

import java.io.FileReader;
import java.io.LineNumberReader;

public class DigraphParser {


  HeapdumpContentHandler handler;
  
  LineNumberReader lnr;
  String currentLine;
  
  DigraphParser(HeapdumpContentHandler handler, String filename) 
    throws Exception
    {
    this.handler = handler;
    parse(filename);
    }
    
  void parse(String filename) 
    throws Exception
    {
    LineNumberReader lnr = new LineNumberReader(new FileReader(filename));
    try {
    for (String line = lnr.readLine(); line != null; 
          line = lnr.readLine()) {
      if (line.length() == 0 || line.charAt(0) == '#') continue;
      int start = 0;
      // Each pass reads one token. For example, the line "1-2 3-4" gives addEdge(1, 2) and then
      // addEdge(3, 4); trailing spaces end the line without error.
      while (true) {
        while (start < line.length() && line.charAt(start) == ' ') start++;
        if (start == line.length()) break;
        int dashIndex = line.indexOf('-', start);
        if (dashIndex == -1) {
          handler.error("no dash found in: " + line);
          }
        // A number that does not parse throws NumberFormatException out of parse, and the finally
        // block still closes the reader.
        int fromAddress = Integer.parseInt(line.substring(start, dashIndex));
        dashIndex++;
        int spaceIndex = line.indexOf(' ', dashIndex);
        String toString;
        if (spaceIndex == -1) {
          toString = line.substring(dashIndex);
          }
        else {
          toString = line.substring(dashIndex, spaceIndex);
          }
        int toAddress = Integer.parseInt(toString);
        handler.addEdge(fromAddress, toAddress);
        if (spaceIndex == -1) break;
        start = spaceIndex + 1;
        }
      }
    }
    finally {
      lnr.close();
      }
    }    
  }
