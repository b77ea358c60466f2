/*
 * Holds an array of Java frames and a cached frame count; the constructor and setFrames keep the
 * two in step, and a null array gives a count of zero.
 */
package com.ibm.jvm.ras.dump.format;

public class DvJavaStack 
{
	private   DvJavaFrame[]   javaFrames;
	private   int             numFrames;

	/** 
	 * Constructor
	 */
	public DvJavaStack()
	{
	}
	
	/** 
	 * Constructor
	 */
	public DvJavaStack(DvJavaFrame[] jframes) 
	{
		this.javaFrames = jframes;
		if (jframes != null) numFrames = jframes.length;
	}
	
	/** 
	 * Get total number of frames
	 */
	public long getNumFrames()
	{
		return numFrames;
	}
	
	/** 
	 * Get frame
	 */
	public DvJavaFrame getFrame(int i)
	{
		// Only the upper bound is checked, so an index at or past the frame count returns null.
		if (i < numFrames)
			return (javaFrames[i]);
		else
			return null;
	}
	
	/** 
	 * Sets the frames
	 */
	public void setFrames(DvJavaFrame[] jframes)
	{
		this.javaFrames = jframes;
		this.numFrames = (jframes != null) ? jframes.length : 0;
	}


}
