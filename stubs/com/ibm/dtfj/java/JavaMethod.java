/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaMethod, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

public interface JavaMethod {

    String getName() throws CorruptDataException;

    String getSignature() throws CorruptDataException;

    int getModifiers() throws CorruptDataException;

    JavaClass getDeclaringClass() throws CorruptDataException, DataUnavailable;

    Iterator getBytecodeSections();

    Iterator getCompiledSections();
}
