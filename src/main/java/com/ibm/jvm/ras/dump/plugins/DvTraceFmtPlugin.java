package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.ReaderProxy;
import com.ibm.jvm.ras.dump.format.TraceFormatterListener;
import com.ibm.jvm.trace.TraceFormatter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Trace commands: extract the trace buffers of the JVM in the dump into a file, format it with
 * the trace formatter, summarise and display the formatted trace a page at a time. The
 * dump-specific extraction is in the suffix plug-in (DvTraceFmtSov).
 */
public class DvTraceFmtPlugin extends CommandPlugin {

  /** handshake with TraceFormatterListener: 1 started, 2 formatter done, 3 listener closing */
  public static volatile int waitFlag = 0;
  protected static Hashtable traceRecords;
  /** the extracted trace file */
  protected static String snapTraceFileName = null;
  /** the formatted trace file, null until a format has run */
  protected static String savedFileName = null;
  protected static boolean verbose = false;
  protected static DvAddressSpace as;
  /** the plug-in running the current command, which outputAndFlush writes to */
  private static DvTraceFmtPlugin running;
  /** first line of the page TRACE DISPLAY shows */
  private static int displayStart = 0;
  private static final int ONE_PAGE = 25;

  private static String commandsSupported[] = new String[] {
    "TRACE,TR,EXTRACT,EXT,CMD_TraceExtract,Y,N",
    "TRACE,TR,FORMAT,FMT,CMD_TraceFormat,Y,N",
    "TRACE,TR,SUMMARY,SUM,CMD_TraceSummary,Y,N",
    "TRACE,TR,DISPLAY,DIS,CMD_TraceDisplay,Y,N"
  };

  public DvTraceFmtPlugin() {
    super();
  }

  public String pluginName() {
    return "General plugin supporting trace format commands";
  }

  public String[] getSyntax() {
    return commandsSupported;
  }

  public String[] guiPopupSyntax() {
    return null;
  }

  static void outputAndFlush(String s) {
    running.cpr.output(s);
  }

  static long readPtrAsLong(CTypeObject o) {
    try {
      return new ReaderProxy(as).readPointer(new DvAddress(o.getAddr()));
    } catch (Exception e) {
      return 0;
    }
  }

  static int readAnInt(CTypeObject o) {
    try {
      return (int) o.getValue(4);
    } catch (Exception e) {
      return 0;
    }
  }

  static long readLongAsLong(CTypeObject o) {
    try {
      return o.getValue(8);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Copies length bytes of the dump at addr to snapTraceFileName.
   * @param mode "NEW" starts the file, "APPEND" adds to it
   */
  static void writeDataToFile(long addr, int length, String mode) {
    try {
      FileOutputStream fos = new FileOutputStream(snapTraceFileName, mode.equals("APPEND"));
      try {
        fos.write(as.readBytes(addr, length));
      } finally {
        fos.close();
      }
    } catch (Exception e) {
      outputAndFlush(" Unable to write " + length + " bytes at 0x" + Long.toHexString(addr) + " to \"" + snapTraceFileName + "\": " + e);
    }
  }

  private Object callSuffix(String name) throws Exception {
    Vector v = DvUtils.findMethodForCurrentSuffix(name, new Class[0]);
    return ((Method) v.get(1)).invoke(null, new Object[0]);
  }

  /** tr ext: writes the trace file header and buffers of the dump to extracted.trc */
  public void CMD_TraceExtract() {
    running = this;
    try {
      if (((Boolean) callSuffix("isTraceEnabled")).booleanValue()) {
        callSuffix("doCreateTraceFile");
        outputAndFlush(" Trace extracted to \"" + snapTraceFileName + "\"");
      } else {
        outputAndFlush(" There are no trace buffers in this dump");
      }
    } catch (Exception e) {
      outputAndFlush(" Unable to comply - trace extract failed: " + e);
    }
    forcedEnd = true;
  }

  /** tr fmt: formats the extracted trace; the formatter's lines come through a pipe */
  public void CMD_TraceFormat() {
    running = this;
    if (null == snapTraceFileName) {
      outputAndFlush(" Unable to comply - extract the trace first (TRACE EXTRACT)");
      forcedEnd = true;
      return;
    }
    String formatted = snapTraceFileName.replaceFirst("\\.trc$", "") + ".fmt";
    try {
      PipedInputStream pis = new PipedInputStream();
      PrintStream pipe = new PrintStream(new PipedOutputStream(pis));
      TraceFormatterListener listener = new TraceFormatterListener(pis, new Vector(), cpr);
      waitFlag = 0;
      listener.start();
      while (1 != waitFlag) {
        Thread.sleep(10);
      }
      int records;
      try {
        records = TraceFormatter.format(snapTraceFileName, formatted, pipe);
      } finally {
        pipe.close();
        waitFlag = 2;
        listener.join();
      }
      savedFileName = formatted;
      displayStart = 0;
      outputAndFlush(" " + records + " trace records formatted to \"" + savedFileName + "\"");
    } catch (Exception e) {
      outputAndFlush(" Unable to comply - trace format failed: " + e);
    }
    forcedEnd = true;
  }

  /**
   * @return the lines of the formatted trace, or null (after saying why)
   */
  private Vector readFormatted() {
    running = this;
    if (null == savedFileName) {
      outputAndFlush(" Unable to comply - format the trace first (TRACE FORMAT)");
      return null;
    }
    Vector lines = new Vector();
    try {
      BufferedReader br = new BufferedReader(new FileReader(savedFileName));
      for (String line; null != (line = br.readLine());) {
        lines.add(line);
      }
      br.close();
    } catch (Exception e) {
      outputAndFlush(" Unable to comply - cannot read \"" + savedFileName + "\": " + e);
      return null;
    }
    return lines;
  }

  /** tr sum: the number of trace points per component of the formatted trace */
  public void CMD_TraceSummary() {
    Vector lines = readFormatted();
    if (null != lines) {
      TreeMap counts = new TreeMap();
      for (int i = 0; i < lines.size(); i++) {
        // "<sequence> <id> <text>; <id> <text>..." where an id is component.number
        String line = (String) lines.get(i);
        String[] points = line.substring(line.indexOf(' ') + 1).split("; ");
        for (int j = 0; j < points.length; j++) {
          int dot = points[j].indexOf('.');
          if (dot > 0 && dot < points[j].indexOf(' ')) {
            String component = points[j].substring(0, dot);
            Integer n = (Integer) counts.get(component);
            counts.put(component, Integer.valueOf(null == n ? 1 : n.intValue() + 1));
          }
        }
      }
      Vector v = new Vector();
      v.add(" Trace summary of \"" + savedFileName + "\": " + lines.size() + " trace records");
      for (java.util.Iterator it = counts.keySet().iterator(); it.hasNext();) {
        Object component = it.next();
        v.add("   " + component + " : " + counts.get(component));
      }
      cpr.output(v);
    }
    forcedEnd = true;
  }

  /** tr dis [+|-]: a page of the formatted trace; + the next page, - the previous one */
  public void CMD_TraceDisplay() {
    Vector lines = readFormatted();
    if (null != lines) {
      if ("+".equals(paramString)) {
        if (displayStart + ONE_PAGE < lines.size()) {
          displayStart += ONE_PAGE;
        }
      } else if ("-".equals(paramString)) {
        displayStart = Math.max(0, displayStart - ONE_PAGE);
      } else {
        displayStart = 0;
      }
      Vector page = new Vector(lines.subList(displayStart, Math.min(lines.size(), displayStart + ONE_PAGE)));
      cpr.output(page);
    }
    forcedEnd = true;
  }
}
