/*
 * Base for stack frames that stores a numeric frame type, answers the four type tests against it,
 * and takes its text from FRAME_TYPE_DESCRIPTION, where each code is its own index.
 */
package com.ibm.dtfj.sov.image;

public class StackFrame {

	public final static int FRAME_TYPE_MMI = 0;
	public final static int FRAME_TYPE_JAVA = 1;
	public final static int FRAME_TYPE_JIT = 2;
	public final static int FRAME_TYPE_NATIVE = 3;

	final static String[] FRAME_TYPE_DESCRIPTION =
		new String[] {"MMI", "JAVA", "JIT", "NATIVE"};

	protected int frameType;	

	public boolean isJit(){
		return ((frameType == FRAME_TYPE_JIT) ? true : false );
	}

	public boolean isNative(){
		return ((frameType == FRAME_TYPE_NATIVE) ? true : false );
	}

	public boolean isMmi(){
		return ((frameType == FRAME_TYPE_MMI) ? true : false );
	}

	public boolean isJava(){
		return ((frameType == FRAME_TYPE_JAVA) ? true : false );
	}

	public byte[] getMetadata(){
		return (null);
	}

	/**
	 * Set the StackFrame type
	 * @param newFrameType
	 */
	public void setFrameType(int newFrameType){
		frameType = newFrameType;
	}
	
	/**
	 * Codes outside 0 to 3 get generated text instead of an out-of-range read, e.g. 7 gives
	 * "Unknown frame type 7".
	 */
	public String getFrameType(){
		if ((frameType >= 0) && (frameType < FRAME_TYPE_DESCRIPTION.length)){	
			return(FRAME_TYPE_DESCRIPTION[frameType]);
		} else {
			return("Unknown frame type " + frameType);
		}
	}

}
