package com.ibm.jvm.ras.svcdump;

/**
 * Helpers shared by the svcdump classes.
 */
public abstract class Base {
    public static void Assert(boolean f) {
        if (!f) {
            throw new Error("assert failed!");
        }
    }

    public static String hex(int i) {
        return Integer.toHexString(i);
    }

    /**
     * The one verbose flag, Dump.verbose.
     */
    static boolean verbose() {
        return Dump.verbose;
    }
}
