/*
 * Stand-in for the ORB's trace facility (com.ibm.CORBA.ras.ORBRas), which belongs to the ORB
 * runtime and is not in this tree. It holds only what com.ibm.rmi.util.Version calls: the
 * tracing switch and a logger that writes trace and exception records to System.err.
 */
package com.ibm.CORBA.ras;

public class ORBRas {

    /** True when ORB tracing is on (system property com.ibm.CORBA.Debug=true). */
    public static boolean isTrcLogging = Boolean.getBoolean("com.ibm.CORBA.Debug");

    public static final Logger orbTrcLogger = new Logger();

    public static class Logger {

        public void trace(long type, String className, String methodName, String text) {
            System.err.println(className + "." + methodName + " " + text);
        }

        public void exception(long type, String className, String methodName, Exception e) {
            System.err.println(className + "." + methodName + " " + e);
        }
    }
}
