package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
* A light-weight debugging block.  This class provides methods for
* printing messages to stdout.
*
*/

public class Debug
{
  public static final int OPTS_ALL = 1;
  public static final int OPTS_OFF = 2;
  public static final int OPTS_CAT_APPLICATION = 3;
  public static final int OPTS_CAT_CONTEXT = 4;
  public static final int OPTS_CAT_CREDENTIAL = 5;
  public static final int OPTS_CAT_MARSHAL = 6;
  public static final int OPTS_CAT_MIC = 7;
  public static final int OPTS_CAT_PROVIDER = 8;
  public static final int OPTS_CAT_WRAP = 9;
  public static final int OPTS_CAT_UNMARSHAL = 10;
  public static final int OPTS_CAT_QOP = 11;

  private final int optionCount = 12; // used to set the initial BitSet size

  /**
  * Keeps track of the debugging options currently enabled.
  */
  private BitSet enabledOptions;

  /**
  * The PrintStream in use (stdout).
  */
  private PrintStream output;

  /**
  * A hex conversion utility.  This is used to print out the hex dump of any
  * data fields we'd like to show.
  */
  private HexDumpEncoder hexEncoder;

  /**
  * A retrieval of the debugging property we are interested in.
  */
  private static String debugProperty;

  /**
  * A place to store usage text and/or instructions given a certain command.
  */
  private static String usageText;

  /**
  * Used to prepend to the debugging marker that prints out before each
  * debugging line.
  */
  private static final String[] prefixes = { xorChars(""), xorChars(""),
                                             xorChars(""), xorChars(""),
                                             xorChars(""), xorChars(""),
                                             xorChars(""), xorChars(""),
                                             xorChars(""), xorChars(""),
                                             xorChars(""), xorChars("") };

  static
  {
    try
    {
      debugProperty = (String) AccessController.doPrivileged(
                      new DebugPropertyAction());
    }
    catch(Exception e)
    {
      System.err.println(xorChars("") + e.toString());

      debugProperty = null;
    }

    usageText = xorChars("");
  }

  /**
  * Consructor; no arguments.
  */
  public Debug()
  {
    enabledOptions = new BitSet(optionCount);
    output = System.out; // you currently can't change this
    hexEncoder = new HexDumpEncoder();
    try
    {
      loadOptions();
    }
    catch(Exception e)
    {
      System.out.println(xorChars("") + e.toString());

      enabledOptions = new BitSet(optionCount);
    }
  }

  /**
  * Constructor; takes debugging options.
  */
  public Debug(BitSet options)
  {
    enabledOptions = new BitSet(optionCount);
    output = System.out; // currently can't change this
    hexEncoder = new HexDumpEncoder();
    try
    {
      if(options != null)
        enabledOptions = options;
      else
        loadOptions();
    }
    catch(Exception e)
    {
      System.out.println(xorChars("") + e.toString());

      new BitSet(optionCount);
    }
  }

  /**
  * Prints a debugging message to stdout.
  */
  public void out(int opt, String str)
  {
    if(opt == OPTS_ALL || opt == OPTS_OFF)
      return;

    try
    {
      if(on(opt))
      {
        System.out.println(prefixes[opt] + str);
        System.out.flush();
      }
    }
    catch(Exception e)
    {
      System.out.println(xorChars("") + e.toString());

      enabledOptions = new BitSet(optionCount);
    }
  }

  /**
  * Prints out a hexdumped byte array to stdout.
  */
  public void out(int opt, byte[] b)
  {
    if(opt == OPTS_ALL || opt == OPTS_OFF)
      return;

    try
    {
      if(!on(opt))
        return;

      if(b != null)
      {
        String s = hexEncoder.encodeBuffer(b);

        System.out.println(prefixes[opt] + s);
        System.out.flush();
      }
      else
      {
        System.out.println(prefixes[opt] + xorChars(""));
        System.out.flush();
      }
    }
    catch(Exception e)
    {
      System.out.println(xorChars("") + e.toString());

      enabledOptions = new BitSet(optionCount);
    }
  }

  /**
  * Prints a hex dump of the given bytes to stdout; the token is ignored.
  */
  void outLabeled(int opt, byte[] b, String token)
  {
    // the token parameter is not used
    out(opt, b);
  }

  /**
  * Returns true if any debugging option is currently on.
  */
  public boolean on()
  {
    return enabledOptions.get(OPTS_ALL) ||
           enabledOptions.get(OPTS_CAT_APPLICATION) ||
           enabledOptions.get(OPTS_CAT_CONTEXT) ||
           enabledOptions.get(OPTS_CAT_CREDENTIAL) ||
           enabledOptions.get(OPTS_CAT_MARSHAL) ||
           enabledOptions.get(OPTS_CAT_MIC) ||
           enabledOptions.get(OPTS_CAT_PROVIDER) ||
           enabledOptions.get(OPTS_CAT_WRAP) ||
           enabledOptions.get(OPTS_CAT_UNMARSHAL) ||
           enabledOptions.get(OPTS_CAT_QOP);
  }

  /**
  * Returns true if option opt is on.
  */
  public boolean on(int opt)
  {
    return enabledOptions.get(opt) || enabledOptions.get(OPTS_ALL);
  }

  /**
  * Turn on an option.
  */
  public void set(int opt)
  {
    if(opt == OPTS_OFF)
      enabledOptions = new BitSet(optionCount); // clear'em
    else
      enabledOptions.set(opt);
  }

  /**
  * Turn off an option.
  */
  public void unset(int opt)
  {
    if(opt == OPTS_OFF) // can't turn off an OFF
      return;

    if(opt == OPTS_ALL)
      enabledOptions = new BitSet(optionCount); // clear'em
    else
      enabledOptions.clear(opt);
  }

  /**
  * Return a String representation of this debugging block.
  */
  public String toString()
  {
    String s = getClass().getName() + "";

    if(enabledOptions.get(OPTS_ALL)) // we don't care about any others then
    {
      PropertyResource iResource = PropertyResource.getGeneralInstance();

      s += iResource.getString(xorChars("")) + "";
      return s;
    }

    if(!on()) // they're all off
    {
      PropertyResource iResource = PropertyResource.getGeneralInstance();

      s += iResource.getString(xorChars("")) + "";
      return s;
    }

    if(enabledOptions.get(OPTS_CAT_APPLICATION))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_CONTEXT))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_CREDENTIAL))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_MARSHAL))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_MIC))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_PROVIDER))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_WRAP))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_UNMARSHAL))
      s += xorChars("");
    if(enabledOptions.get(OPTS_CAT_QOP))
      s += xorChars("");

    s += "";

    return s;
  }

  /**
  * Parses the debugging property value and loads the enabledOptions set
  * correspondingly.  If debugging is turned off, all options are cleared.
  * If debugging is fully on, then the ALL option is set and parsing stops.
  * If the property is missing or no option gets set, then adhere to the
  * default, which is, simply, to turn the application category on.
  * Otherwise this method turns on the appropriate bits of the BitSet
  * according to the values in the string.
  */
  private void loadOptions()
  {
    String s;

    if(debugProperty == null) // no changes required then
    {
      enabledOptions.set(OPTS_CAT_APPLICATION);
      return;
    }

    s = null;

    StringTokenizer st = new StringTokenizer(debugProperty, xorChars(""));

    while(st.hasMoreTokens())
    {
      String token = st.nextToken();

      if(token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions = new BitSet(optionCount); // clear'em
        return;
      }
      if(token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_ALL);
        return;
      }
      if(token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_APPLICATION);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_CONTEXT);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_WRAP);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_MIC);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_MARSHAL);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_UNMARSHAL);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_PROVIDER);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")) ||
         token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_CREDENTIAL);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")))
      {
        enabledOptions.set(OPTS_CAT_QOP);
        continue;
      }
      if(token.equalsIgnoreCase(xorChars("")))
      {
        System.out.println(usageText);
        System.out.flush();
        System.exit(1);
      }
    }

    if(enabledOptions.length() == 0)
      enabledOptions.set(OPTS_CAT_APPLICATION);
  }

  // Reverses the XOR encoding of the string constants.
  private static String xorChars(String s)
  {
    char a[] = s.toCharArray();
    int i = 0, l = a.length;
    boolean b = l > 1;

    for(;;)
      if(b)
      {
        if(i < l)
        {
          b = false;
          continue;
        }
        else
          return new String(a);
      }
      else
      {
        char c = a[i];

        switch(i % 5)
        {
          case 0:
            c = (char)(c ^ 0x5b);
            break;
          case 1:
            c = (char)(c ^ 0x42);
            break;
          case 2:
            c = (char)(c ^ 0x61);
            break;
          case 3:
            c = (char)(c ^ 0x3d);
            break;
          default:
            c = (char)(c ^ 0x53);
        }
        a[i] = c;
        i++;
        if(l != 0)
        {
          b = true;
          continue;
        }
        a = s.toCharArray();
        i = l;
      }
  }
}
