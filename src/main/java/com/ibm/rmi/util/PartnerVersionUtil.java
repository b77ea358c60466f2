package com.ibm.rmi.util;

/**
 * The ORB's partner version: the major number is 0x14 for a 1.4 ORB.
 */
public class PartnerVersionUtil {
  private static final short ORB_MAJOR = 0x14;
  private static final short ORB_MINOR = 3;

  public static short getORB_MAJOR() {
    return ORB_MAJOR;
  }

  public static short getORB_MINOR() {
    return ORB_MINOR;
  }

  /** True when the partner version is that of a 1.4 ORB or later. */
  public static boolean isORB14OrGreater(short major, short minor) {
    return major >= 0x14;
  }
}
