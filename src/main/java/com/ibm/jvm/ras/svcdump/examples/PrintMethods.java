/*
 * Lists each class of the JVM with the most objects in the dump and prints every method's mb
 * address, before_compile value and compiled-code address. Any Throwable stops the whole listing
 * with one printed line.
 */
package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.HeapClass;
import com.ibm.jvm.ras.svcdump.HeapMethod;
import com.ibm.jvm.ras.svcdump.Jvm;

import java.util.Enumeration;

public class PrintMethods {
    public static void main(String[] argv) {
        try {
            Dump dump = new Dump(argv[0]);
            Jvm jvm = dump.getJvmWithMostObjects();

            for (Enumeration classes = jvm.getClasses(); classes
                    .hasMoreElements();) {
                HeapClass hc = (HeapClass) classes.nextElement();
                System.out.println("processing class " + hc);

                HeapMethod[] methods = hc.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    HeapMethod method = methods[i];
                    // mb and mbCompiledCode are printed in hex without a 0x prefix, and
                    // before_compile as its plain string form.
                    System.out.println("method = " + method + " mb = "
                            + hex(method.mb()) + " before_compile = "
                            + method.before_compile() + " mbCompiledCode = "
                            + hex(method.mbCompiledCode()));
                }
            }
        } catch (Throwable e) {
            System.out.println("Oops: " + e);
        }
    }

    static String hex(int i) {
        return Integer.toHexString(i);
    }
}
