/*
 * Stores stack frames in Vector order; getFrame returns null for an index at or past the end,
 * while a negative index still throws from elementAt.
 */
package com.ibm.dtfj.sov.image;

import java.util.Vector;

public class NativeStackProxy extends Vector{

	public NativeStackProxy() {
	}

	/**
	 * @param initialCapacity
	 */
	public NativeStackProxy(int initialCapacity) {
		super(initialCapacity);
	}


	public long getNumFrames(){
		return (this.size());
	}

	public ImageStackFrameProxy getFrame(int index){
		if (index < this.size()){
			return ((ImageStackFrameProxy)this.elementAt(index));
		} else {
			return null;
		}
	}
}
