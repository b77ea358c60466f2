package com.ibm.jvm.ras.dump.format;

/**
 * 
 * The frame information for an individual thread
 *
 */
public class DvNativeStack {

	 // the frames that compose this stack
	 protected DvNativeFrame[] nativeFrames;

	 /**
	  * Stays 0 when the stack is built with null frames.
	  */
	 private	int numFrames;
	 
	 public DvNativeStack() {
		
	 	
	 }
	 
	public DvNativeStack(DvNativeFrame[] frames) {
		
		this.nativeFrames = frames;
		if (frames != null)
			numFrames = nativeFrames.length;
	}

	 
	 /**
	  * get the number of frames in this thread 
	  * @return long the number of frames
	  */
	 public long getNumFrames() { return this.numFrames; };

	 /**
	  * 
	  * @param number the frame number required
	  * @return the StackFrame associated with that number
	  *
	  */
	 public DvNativeFrame getFrame(int number) {
		  // An index at or above the frame count returns null; a negative index throws
		  // ArrayIndexOutOfBoundsException.
		  if (number < numFrames) {
		    return (DvNativeFrame) this.nativeFrames[number];
		  }
		  else {
		    return null;
		  }
		};

		public void setFrames(DvNativeFrame [] afn) {
			this.nativeFrames = afn;
			numFrames = (nativeFrames != null) ? nativeFrames.length : 0;
			
		}
	};
