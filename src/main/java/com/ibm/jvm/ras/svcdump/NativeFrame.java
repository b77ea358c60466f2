/*
 * Presents a Dsa as a native stack frame, named by function plus hex offset.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.DvNativeFrame;

public class NativeFrame extends DvNativeFrame {
    Dsa dsa;

    public NativeFrame(Dsa dsa) {this.dsa = dsa;}

    public long       getPc() {
	// The mask clears the top bit, keeping the entry point within 0 to 0x7fffffff.
	return dsa.entryPoint() & 0x7fffffff;
    }
    
    public String toString() {
	return dsa.function() + "+0x" + hex(dsa.offset());
    }
    
    public String getName() {
	return dsa.function() + "+0x" + hex(dsa.offset());
    }

    static String hex(int value) {
	return Integer.toHexString(value);
    }
}
