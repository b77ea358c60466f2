/*
 * Captures standard output around Version.main and requires exactly the build line shown,
 * including the two spaces before version. System.out is restored in finally because it is shared
 * by the whole JVM.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsTheVersionLine() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("IBM Java ORB build orb142ifx-20060209 (SR4-1)  version 14:3", out.toString().trim());
    }
}
