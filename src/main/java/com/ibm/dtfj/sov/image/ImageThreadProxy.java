package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;
import java.util.Properties;

/**
 * A native thread of a dumped process. Iterators may hold CorruptData elements.
 */
public interface ImageThreadProxy {

	public String getID() throws CorruptDataException;

	/** @return true if the thread runs Java code and has an execution environment */
	public boolean getIsJava();

	/** @return the address of the thread's execution environment (struct execenv) */
	public long getEEAddress();

	/** @return ImageRegisterProxy elements */
	public Iterator getRegisters();

	/** @return ImageStackFrameProxy elements */
	public Iterator getStackFrames();

	public Iterator getStackSections();

	public Properties getProperties();

	/** @return JavaStackFrameProxy elements */
	public Iterator getJavaFrames();
}
