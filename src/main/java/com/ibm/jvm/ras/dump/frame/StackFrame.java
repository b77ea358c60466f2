/*
 * Holds a frame-kind code that JavaFrame and NativeFrame inherit; each is- test compares it with
 * one constant. Codes 4 and 5 have no test here.
 */
package com.ibm.jvm.ras.dump.frame;

/*
 * Base class of the stack frames; frameType tells which kind
 * of frame this is.
 */
public class StackFrame {
	public static final int FRAME_TYPE_MMI             = 0;
	public static final int FRAME_TYPE_JAVA            = 1;
	public static final int FRAME_TYPE_JIT             = 2;
	public static final int FRAME_TYPE_NATIVE          = 3;
	public static final int FRAME_TYPE_JIT_INLINED     = 4;
	public static final int FRAME_TYPE_JITING          = 5;
	
	/**
	 * Defaults to 0, so a frame that never has setFrameType called reports isMmi true.
	 */
	int frameType;
	
	public boolean isJit() {
		return (frameType == StackFrame.FRAME_TYPE_JIT);
	}

	public boolean isNative() {
		return (frameType == StackFrame.FRAME_TYPE_NATIVE);
	}

	public boolean isMmi() {
		return (frameType == StackFrame.FRAME_TYPE_MMI);
	}
	
	public boolean isJava() {
		return (frameType == StackFrame.FRAME_TYPE_JAVA);
	}
	public byte[] getMetadata() {
		return null;
	}

	public void setFrameType(int type) {
		frameType = type;
	}
	public int getFrameType() {
		return frameType;
	}
}
