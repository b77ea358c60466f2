/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaRuntime, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

public interface JavaRuntime {

    Iterator getCompiledMethods();

    Iterator getHeaps();

    ImagePointer getJavaVM() throws CorruptDataException;

    Iterator getMonitors();

    Iterator getThreads();

    Object getTraceBuffer(String id, boolean headerOnly) throws CorruptDataException;

    String getVersion() throws CorruptDataException;

    String getFullVersion() throws CorruptDataException;

    Iterator getJavaClassLoaders();
}
