/*
 * Shared base for the findroots command-line tools. A subclass supplies its name, options and
 * option parser, which usage and parseOptions combine. parseOptions sets the static verbose and
 * debug flags, which control the timestamped log and the trace output. freeze and unfreeze write a
 * serializable object to a temporary file under a string id and read it back later, with
 * frozenObjects linking the two calls.
 */
package com.ibm.jvm.ras.findroots;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

public abstract class Base {

  static DateFormat df = DateFormat.getTimeInstance();

  /**
   * When true, each log line is wrapped in a log element with the time as an attribute, instead of
   * a plain "time: message" prefix.
   */
  static boolean xml = false;

  public final void log(String message) {
    _log(message);
    }

  static final void _log(String message) {
    if (!verbose()) return;
    Calendar c = Calendar.getInstance();
    String d = df.format(c.getTime());
    if (xml) {
      System.out.println("<log time='" + d + "'>" + message + "</log>");
      }
    else {
      System.out.println(d + ": " + message);
      }
    }

  static boolean verbose = false;
  public static boolean verbose() {
    return verbose;
    }
  public static void setVerbose(boolean b) {
    verbose = b;
    }

  static boolean debug = false;
  public static boolean debug() {
    return debug;
    }
  public static void setDebug(boolean b) {
    debug = b;
    }
  public final void trace(String message) {
    if (!debug()) return;
    System.out.println(message);
    }

  public static void Assert(boolean b) {
    if (!b) throw new Error("assert failed!");
    }

  public static String hex(int i) {
    return Integer.toHexString(i);
    }
  public static String hex(long i) {
    return Long.toHexString(i);
    }

  String[] options() {
    return null;
    }
  String[] optionDescriptions() {
    return null;
    }

  boolean parseOption(String name, String value) {
    return false;
    }

  abstract String className();

  /**
   * Prints all options on one line, then one description for each option at the same position, so
   * the descriptions array must be at least as long as the options array; the process then exits
   * with status 1.
   */
  void usage() {
    System.err.print("Usage: java com.ibm.jvm.ras.findroots." + className());

    if (options() != null) {
      for (int i = 0; i < options().length; i++) {
        System.err.print(" " + options()[i]);
        }
      }
    System.err.println(" <filename>");

    if (options() != null && optionDescriptions() != null) {
      for (int i = 0; i < options().length; i++) {
        System.err.println("\t" + options()[i] + "\t" + optionDescriptions()[i]);
        }
      }

    System.exit(1);
    }

  /**
   * An empty argument list goes straight to usage. The loop passes over arguments that do not
   * start with '-', such as option values and the filename; an option reads its value as args[i +
   * 1].
   */
  void parseOptions(String[] args) {
    if (args.length == 0) usage();
    for (int i = 0; i < args.length; i++) {
      if (args[i].charAt(0) == '-') {
        if (args[i].equals("-verbose")) {
          verbose = true;
          }
        else if (args[i].equals("-debug")) {
          debug = true;
          }
        else if (i + 1 >= args.length || !parseOption(args[i], args[i + 1])) {
          usage();
          }
        }
      }
    }

  static HashMap frozenObjects = new HashMap();
  static void freeze(Object o, String id) {
    _log("freeze " + id);
    try {
      File f = File.createTempFile("tmp", ".freeze");
      f.deleteOnExit();
      FileOutputStream os = new FileOutputStream(f);
      try {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(o);
        oos.close();
        }
      finally {
        os.close();
        }
      frozenObjects.put(id, f);
      _log("freeze " + id + " complete");
      }
    catch (Exception e) {
      throw new Error("Error freezing object: " + e);
      }
    }

  /**
   * Needs an earlier freeze with the same id. With none, the lookup gives null and opening the
   * file fails, which surfaces as an Error like any other read failure. Each id can be unfrozen
   * only once, because its entry and file are then removed.
   */
  static Object unfreeze(String id) {
    _log("unfreeze " + id);
    Object o;
    try {
      File f = (File)frozenObjects.get(id);
      FileInputStream is = new FileInputStream(f);
      ObjectInputStream ois = new ObjectInputStream(is);
      o = ois.readObject();
      ois.close();
      frozenObjects.remove(id);
      f.delete();
      _log("unfreeze " + id + " complete");
      }
    catch (Exception e) {
      throw new Error("Error unfreezing object: " + e);
      }
    return o;
    }

  }
