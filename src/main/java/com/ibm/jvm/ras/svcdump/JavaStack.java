/*
 * Wraps an array of Java frames as the format library's Java stack.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvJavaStack;

public class JavaStack extends DvJavaStack {
    public JavaStack(DvJavaFrame[] frames) {
	super(frames);
    }
}
