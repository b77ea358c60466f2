/*
 * Subclass of the sov trace plugin declaring only a self-reference and class name.
 */
package com.ibm.jvm.ras.dump.plugins;

public class DvTraceFmtSovGui extends DvTraceFmtSov {

  private static DvGeneralSovGui selfRef;
  private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvTraceFmtSovGui";
}
