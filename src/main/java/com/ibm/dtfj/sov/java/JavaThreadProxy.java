/*
 * Describes one Java thread of the dumped JVM: its name, priority and state, its Java object, its
 * image thread and JNIEnv pointer, and iterators over its stack frames and stack sections.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;

import java.util.Iterator;

/**
 * A Java thread of the dumped JVM.
 */
public interface JavaThreadProxy {

	public ImageThreadProxy getImageThread() throws CorruptDataException;

	public ImagePointerProxy getJNIEnv() throws CorruptDataException;

	public String getName() throws CorruptDataException;

	public JavaObjectProxy getObject() throws CorruptDataException;

	public int getPriority() throws CorruptDataException;

	/** @return JavaStackFrameProxy elements */
	public Iterator getStackFrames();

	public Iterator getStackSections();

	public int getState() throws CorruptDataException;
}
