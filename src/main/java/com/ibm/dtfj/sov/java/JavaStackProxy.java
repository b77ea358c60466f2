package com.ibm.dtfj.sov.java;

import java.util.Vector;

/**
 * A Java stack as a list of frames; see JavaStackFrameProxy
 */
public class JavaStackProxy extends Vector {
	
	public JavaStackProxy () {
		super();
	}
	public JavaStackProxy (int numFrames) {
		super(numFrames);
	}
	
	/**
	 * The frame count as a long, equal to size().
	 */
	public long getNumFrames (){
		return (long) size();
		
	}

}
