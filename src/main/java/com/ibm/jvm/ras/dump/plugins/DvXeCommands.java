package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Commands on the JIT (Xe) of the JVM in the dump. The dump-specific walks are in the suffix
 * plug-in (DvXeCommandsSov).
 */
public class DvXeCommands extends CommandPlugin
{
  /** show the method block details of each Java frame */
  protected static boolean showDetail = false;
  /** method names must pass this filter (DvUtils.filtrate); null means all */
  protected static String filter = null;

  private static String [] commandsSupported = new String[] {
    "DISPLAY,DIS,JIT,JIT,displayJitMethods,Y,N"
  };

  public DvXeCommands()
  {
    super();
  }

  public String pluginName()
  {
    return "General plugin supporting Xe commands";
  }

  public String [] getSyntax()
  {
    return commandsSupported;
  }

  public String [] guiPopupSyntax()
  {
    return null;
  }

  /**
   * dis jit [filter]: one line per jitted method, "cls/meth sig : (start - end)".
   */
  public void displayJitMethods()
  {
    Vector commandOutput = new Vector();
    filter = (null == paramString || 0 == paramString.length()) ? null : paramString;
    DvDump dump = DvConsole.getCurrentDump();
    DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(dump,"A");
    try
    {
      Vector v = DvUtils.findMethodForCurrentSuffix("findAvlTreeRoot",new Class[] {DvAddressSpace.class,DvDump.class});
      CTypeObject root = (CTypeObject)((Method)v.get(1)).invoke(null,new Object[] {as,dump});
      v = DvUtils.findMethodForCurrentSuffix("displayCC",new Class[] {CTypeObject.class,DvAddressSpace.class,Vector.class});
      ((Method)v.get(1)).invoke(null,new Object[] {root,as,commandOutput});
    }
    catch (Exception e)
    {
      DvUtils.writetoTrace("DvXeCommands.displayJitMethods: " + e);
      cpr.output(" Error displaying jitted methods: " + e);
      forcedEnd = true;
      return;
    }
    if (commandOutput.isEmpty())
    {
      cpr.output(" No jitted methods found");
    }
    else
    {
      cpr.output(commandOutput);
    }
    forcedEnd = true;
  }
}
