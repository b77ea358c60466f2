/*
 * Abstract source of target memory; FrameTraverser.readBytes forwards reads here.
 */
package com.ibm.jvm.ras.dump.frame;

public abstract class TargetReader {

	
	public abstract int readBytes(byte[] buf, long addr, int len);
}
