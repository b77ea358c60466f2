package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 *  A debug class used by security utilities for the Kerberos v5
 *  client library.
 *
 *  The purpose of this class is to provide a framework for writing debug
 *  messages in the security utilities. Which flags are enabled is read from
 *  a debug setting when the class is loaded; flags can also be turned on and
 *  off at any time via the {@link #set set()} and {@link #unset unset()}
 *  methods.
 **/
public class Krb5Debug {
   public static final int ALL = 1;
   public static final int OFF = 2;
   public static final int CCACHE = 3;
   public static final int AS = 4;
   public static final int CONFIG = 5;
   public static final int EXCEPTION = 6;
   public static final int CRYPTO = 7;
   public static final int KTAB = 8;
   public static final int KDC = 9;
   public static final int RCACHE = 10;
   public static final int TGS = 11;
   public static final int TOOL = 12;
   public static final int UTIL = 13;
   public static final int LAST = 13;
   private static final int flagCount = 14; // number of flag slots, indexed by flag value
   // for storing flag info
   private static BitSet enabledFlags = new BitSet(flagCount);
   private static String debugSetting;

   private static String helpText;
   private static String enabledDescription;
   private static final String[] prefixes = {
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString("")
   };
   private String prefix;
   private HexDumpEncoder hexEncoder;

   static {
      try {
         helpText = decodeString("");

         debugSetting = (String)AccessController.doPrivileged(new ConfigAction());
         loadConfig();
         updateDescription();
      } catch (Exception e) {
         System.err.println(decodeString("") + e.toString());
         enabledFlags.set(Krb5Debug.KDC);
         debugSetting = null;
      }
   }

   public Krb5Debug() {
      this(null);
   }

   /**
    *  Creates a Krb5Debug object with the specified prefix.
    *  @param prefix The prefix for all messages from this object.
    **/
   public Krb5Debug(String prefix) {
      this.hexEncoder = new HexDumpEncoder();
      if (prefix != null)
         this.prefix = prefix;
      else
         this.prefix = "";
   }

   /**
    *  Prints the message if the specified flag (or ALL) is enabled.
    *  ALL and OFF are not valid flags for output and are ignored.
    *  @param flag A flag that specifies for which mode the output is
    *         performed.
    *  @param msg A string message to be displayed on standard output.
    **/
   public void out(int flag, String msg) {
      if ((flag != ALL) && (flag != OFF)) {
         try {
            if (on(flag)) {
               if (prefix != null)
                  msg = prefixes[flag] + prefix + msg;
               else
                  msg = prefixes[flag] + msg;
               System.out.println(msg);
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println(decodeString("") + e.toString());
            enabledFlags = new BitSet(flagCount);
            updateDescription();
         }
      }
   }

   /**
    *
    * Prints the byte array if the specified flag (or ALL) is enabled.
    * ALL and OFF are not valid flags for output and are ignored.
    *  @param flag A flag that specifies for which mode the output is
    *         performed.
    *  @param data A byte array to be displayed on standard output
    *         using a hex dump format. The byte array may be null,
    *         in which case a fixed message is displayed instead.
    **/
   public void out(int flag, byte[] data) {
      if ((flag != ALL) && (flag != OFF)) {
         try {
            if (on(flag)) {
               String msg;
               if (data == null)
                  if (prefix != null)
                     msg = prefixes[flag] + prefix
                     + decodeString("");
                  else
                     msg = prefixes[flag] + decodeString(
                        "");
               else {
                  String output = hexEncoder.encodeBuffer(data);
                  msg = (prefix != null) ? prefixes[flag] + prefix + output
                  : prefixes[flag] + output;
               }
               System.out.println(msg);
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println(decodeString("") + e.toString());
            enabledFlags = new BitSet(flagCount);
            updateDescription();
         }
      }
   }

   /**
    *  Same as {@link #out(int, byte[])}; msgPrefix is not used.
    **/
   void logBytes(int type, byte[] data, String msgPrefix) {
      out(type, data);
   }

   /**
    *  Returns boolean indicating whether Krb5Debug information will
    *  be collected at this time.
    *
    *  @return <b>true</b> if Krb5Debug information should be collected, and
    *  <b>false</b> if it should not be collected.
    **/
   public static boolean on() {
      return enabledFlags.get(ALL) || enabledFlags.get(KDC) || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG) || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO) || enabledFlags.get(AS) || enabledFlags.get(TGS) || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE) || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
   }

   /**
    *  Returns boolean indicating whether Krb5Debug information will
    *  be collected at this time for the specified flag.
    *
    *  @param flag a  Krb5Debug flag to verify if it is enabled
    *  @return <b>true</b> if Krb5Debug information should be collected, and
    *  <b>false</b> if it should not be collected.
    **/
   public static boolean on(int flag) {
      if (enabledFlags.get(flag) || enabledFlags.get(ALL))
         return true;
      else
         return false;
   }

   /**
    *  Sets a flag for which information will be displayed.
    *  Setting OFF clears all flags.
    *
    *  @param flag a Krb5Debug flag to set
    **/
   public synchronized void set(int flag) {
      if (flag == OFF)
         enabledFlags = new BitSet(flagCount);
      else if (isValidFlag(flag))
         enabledFlags.set(flag);
   }

   // Indicates whether flag lies in the range ALL..LAST.
   private boolean isValidFlag(int flag) {
      return flag >= ALL && flag <= LAST;
   }

   /**
    *  Unsets/deactivates a flag for which information will no longer be
    *  displayed. Unsetting ALL clears all flags; unsetting OFF does nothing.
    *
    *  @param flag a Krb5Debug flag to unset
    **/
   public void unset(int flag) {
      if (flag == OFF)
         ;
      else if (flag == ALL)
         enabledFlags = new BitSet(flagCount);
      else if (isValidFlag(flag))
         enabledFlags.clear(flag);
   }

   /**
    *  Returns a text description of the active flags.
    *  @return the active flags
    **/
   public String toString() {
      return enabledDescription;
   }

   /**
    *  Updates the description of the flags turned on for this Krb5Debug
    *  utility.
    **/
   private static synchronized void updateDescription() {
      StringBuffer s = null;
      String beginning = decodeString("");

      // If allSet, don't bother to print out the other flags
      if (enabledFlags.get(ALL)) {
         s = new StringBuffer(beginning).append(decodeString(""));
      } else if (on() == false) { // if all flags are off...
         s = new StringBuffer(beginning).append(decodeString(""));
      } else {
         s = new StringBuffer(beginning);

         // Print out individual flags, taking care to separate them
         // with a space.
         if (enabledFlags.get(KDC))
            s.append(decodeString(""));
         if (enabledFlags.get(CONFIG))
            s.append(decodeString(""));
         if (enabledFlags.get(EXCEPTION))
            s.append(decodeString(""));
         if (enabledFlags.get(CCACHE))
            s.append(decodeString(""));
         if (enabledFlags.get(AS))
            s.append(decodeString(""));
         if (enabledFlags.get(TGS))
            s.append(decodeString(""));
         if (enabledFlags.get(CRYPTO))
            s.append(decodeString(""));
         if (enabledFlags.get(KTAB))
            s.append(decodeString(""));
         if (enabledFlags.get(RCACHE))
            s.append(decodeString(""));
         if (enabledFlags.get(UTIL))
            s.append(decodeString(""));
         if (enabledFlags.get(TOOL))
            s.append(decodeString(""));

         // Replace the last char (a space) with the closing bracket.
         int last = s.length() - 1;
         if (s.charAt(last) == ' ')
            s.setCharAt(last, ']');
         else
            s.append("");
      }

      // Update the value of enabledDescription
      enabledDescription = s.toString();
   }

   /**
    *  Displays an exception if the specified flag is enabled, or
    *  always if the flag is EXCEPTION.
    *
    *  @param ex The exception to display
    *
    *  @param flag The flag
    **/

   public void out(int flag, Exception ex) {
      if (ex == null)
         return;
      try {
         if (flag == EXCEPTION || on(flag))
         {
            String msg = (prefix != null) ? prefixes[flag] + prefix : prefixes[flag];
            System.out.println(ex.toString());
            System.out.flush();
         }
      } catch (Exception e) {
         System.out.println(decodeString("") + e.toString());
         enabledFlags = new BitSet(flagCount);
         updateDescription();
      }
   }

   /**
    *  Prints an exception stack trace if the specified flag is enabled,
    *  or always if the flag is EXCEPTION.
    *
    *  @param ex The exception to display
    *
    *  @param flag The flag
    **/

   public void exception(int flag, Exception ex) {
      if (ex == null)
         return;
      try {
         if (flag == EXCEPTION || on(flag))
         {
            String msg = (prefix != null) ? prefixes[flag] + prefix : prefixes[flag];
            System.out.println(msg);
            ex.printStackTrace();
            System.out.flush();
         }
      } catch (Exception e) {
         System.out.println(decodeString("") + e.toString());
         enabledFlags = new BitSet(flagCount);
         updateDescription();
      }
   }

   // Parses the debug setting into enabled flags. Without a setting only OFF
   // is set; some tokens print the help text and exit the VM.
   private static void loadConfig() {
      if (debugSetting == null)
         enabledFlags.set(OFF);
      else {
         String item = null;

         StringTokenizer st = new StringTokenizer(debugSetting, decodeString(""));
         while (st.hasMoreTokens()) {
            item = st.nextToken();

            if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags = new BitSet(flagCount);
               break;
            }

            if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.ALL);
               break;
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.KDC);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.CCACHE);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.AS);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.TGS);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.CRYPTO);
            } else if (item.equalsIgnoreCase(decodeString("")) || item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.CONFIG);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.KTAB);
            } else if (item.equalsIgnoreCase(decodeString("")) || item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.EXCEPTION);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.RCACHE);
            } else if (item.equalsIgnoreCase(decodeString(""))) {
               enabledFlags.set(Krb5Debug.UTIL);
            } else if (item.equalsIgnoreCase(decodeString("")) || item.equalsIgnoreCase(decodeString("")))
               enabledFlags.set(Krb5Debug.TOOL);
            else if (item.equalsIgnoreCase(decodeString("")) || item.equalsIgnoreCase(decodeString("")) || item.equalsIgnoreCase("") || item.equalsIgnoreCase(decodeString(""))) {
               System.out.println(helpText);
               System.out.flush();
               System.exit(0);
            }
         } // end while()
         if (enabledFlags.size() == 0)
            enabledFlags.set(KDC);
      }
   }

   // Reverses the XOR encoding of the string constants in this class.
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int pos = 0;
      do {
         int key;
         switch (pos % 5) {
            case 0:
               key = 28;
               break;
            case 1:
               key = 40;
               break;
            case 2:
               key = 98;
               break;
            case 3:
               key = 42;
               break;
            default:
               key = 117;
               break;
         }
         chars[pos] = (char) (chars[pos] ^ key);
         pos++;
      } while (pos < chars.length);
      return new String(chars);
   }
}
