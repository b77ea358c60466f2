/*
 * Checks that Generate.main, given a class name, prints the string that class's generate method
 * returns. The nested Hello source is public and static with an implicit no-argument constructor.
 */
package com.ibm.jvm.ras.util.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GenerateTest {

    public static class Hello implements Source {
        public String generate() {
            return "hello from a source";
        }
    }

    @Test
    void mainPrintsWhatTheNamedSourceGenerates() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // getName gives the binary name, with a $ before Hello because it is a nested class.
            Generate.main(new String[] {Hello.class.getName()});
        } finally {
            System.setOut(old);
        }
        assertEquals("hello from a source", out.toString().trim());
    }
}
