package com.ibm.jvm.ras.dump.plugins;

/**
 * GUI-named subclass adding nothing to the sov commands except an unused static reference and a
 * class-name constant.
 */
public class DvXeCommandsSovGui extends DvXeCommandsSov
{
  private static DvGeneralSovGui selfRef;
  private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvXeCommandsSovGui";

  public DvXeCommandsSovGui()
  {
    super();
  }

}
