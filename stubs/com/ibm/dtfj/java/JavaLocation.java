/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaLocation, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;

public interface JavaLocation {

    ImagePointer getAddress() throws CorruptDataException;

    int getLineNumber() throws DataUnavailable, CorruptDataException;

    String getFilename() throws DataUnavailable, CorruptDataException;

    int getCompilationLevel() throws CorruptDataException;

    JavaMethod getMethod() throws CorruptDataException;
}
