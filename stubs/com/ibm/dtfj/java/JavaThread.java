/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaThread, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;

import java.util.Iterator;

public interface JavaThread {

    ImageThread getImageThread() throws CorruptDataException;

    ImagePointer getJNIEnv() throws CorruptDataException;

    String getName() throws CorruptDataException;

    JavaObject getObject() throws CorruptDataException;

    int getPriority() throws CorruptDataException;

    Iterator getStackFrames();

    Iterator getStackSections();

    /** A bit set of thread states. */
    int getState() throws CorruptDataException;
}
