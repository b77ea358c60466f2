/*
 * Wraps an array of native frames as the format library's native stack.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.DvNativeFrame;
import com.ibm.jvm.ras.dump.format.DvNativeStack;

public class NativeStack extends DvNativeStack {
    public NativeStack(DvNativeFrame[] frames) {
	super(frames);
    }
}
