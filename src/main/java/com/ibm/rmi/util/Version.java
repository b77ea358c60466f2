package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Version information for the ORB.
 */
public class Version {
  public static final String PROJECT_NAME = "IBM Java ORB";
  public static final String BUILD = "orb142ifx-20060209";

  public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR4-1) ";

  /**
   * The major number is written in hex and the minor in decimal, so a major of 20 with a minor of
   * 3 gives "14:3". Building this runs PartnerVersionUtil during class initialisation.
   */
  public static final String PARTNER_VERSION =
      new StringBuffer()
        .append(Integer.toHexString( getVersionMajor() ))
        .append(":")
        .append(getVersionMinor()).toString();

  /**
   * This must stay below FULL and PARTNER_VERSION, because static fields are initialised in
   * textual order and a later non-constant field would be appended as "null".
   */
  public static final String MAIN = new StringBuffer().append(FULL)
          .append(" version ").append(PARTNER_VERSION).toString();

  static private final String thisClassName = 
        "com.ibm.rmi.util.Version";

  public static String asString() {
    return FULL;
  }

  public static String getBuildLevel() {
    return BUILD;
  }

  /**
   * @return returns the major version number of the ORB
   */
  public static short getVersionMajor() {
    return PartnerVersionUtil.getORB_MAJOR();
  }

  /**
   * @return returns the minor version number of the ORB
   */
  public static short getVersionMinor() {
    return PartnerVersionUtil.getORB_MINOR();
  }

  /** Base Java Version */
  private static String getBaseversion() {
    // Retrieve the current java version
    String version = (String) AccessController.doPrivileged( new PrivilegedAction() {
      public Object run() {
        return System.getProperty("java.version");
      }
    });
    // Keep only the part up to the second '.' (e.g. "1.4") and return result
    return version.substring(0, version.indexOf('.', version.indexOf('.') + 1));
  }

  /** Full Java Version */
  private static String fullversion = null;

  private static String getFullversion () {
    // doPrivileged reads the property with this class's permissions, so callers under a security
    // manager need no property permission.
    return (String) AccessController.doPrivileged( new PrivilegedAction() {
      public Object run() {
        return System.getProperty("java.fullversion");
      }
    });
  }

  /**
   * If ORB tracing is enabled then log both the ORB version
   * information and the SDK version information.
   */
  public static void logVersions() {

        /********************************************/
        /** if Corba tracing is enabled ...        **/
        /********************************************/
        if (ORBRas.isTrcLogging) {
          // Cache the full version of Java in a static store
          if (fullversion == null) {
            // Only the first traced call reads the property.
            fullversion = getFullversion();
          }
          // Log the core ORB product name
          ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:115", FULL);
          // Log the SDK full version
          ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:119", fullversion);
        }
  }

  /**
   * Verifies that the Java version used is supported with this ORB version.
   * In particular, do not support 1.3.x with 1.4.x
   */
  public static void checkVersions() {
    String msg = "";
    // Needs at least two dots in java.version, so "1.4.2_10" gives "1.4". Failures here and in the
    // parse below happen outside the try, so they do not become INITIALIZE.
    String jdk = getBaseversion();
    short major = getVersionMajor();
    short minor = getVersionMinor();

    // Represent the major and minor part of the version as a number
    double jdkVersion = Double.valueOf (jdk).doubleValue();
    // Any exception thrown inside is logged and rethrown as INITIALIZE with COMPLETED_NO.
    try {
      if (!PartnerVersionUtil.isORB14OrGreater(major, minor) && jdkVersion >= 1.4) {
        msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
        System.err.println(msg);
        throw new Exception(msg);
      }
      // This condition is the opposite of the one above, so at most one message fires.
      if (PartnerVersionUtil.isORB14OrGreater(major, minor) && jdkVersion < 1.4) {
        msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
        System.err.println(msg);
        throw new Exception(msg);
      }
    }
    catch( Exception ex ) {
      ORBRas.orbTrcLogger.exception(4104L, thisClassName, "checkVersions:154", ex);
      throw new INITIALIZE (ex.toString(),
                                0x4942F505,
                                CompletionStatus.COMPLETED_NO);
    }
  }

  public static void main( String args[] ) {
    System.out.println( MAIN );
  }
}
