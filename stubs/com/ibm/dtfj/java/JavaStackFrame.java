/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaStackFrame, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

public interface JavaStackFrame {

    ImagePointer getBasePointer() throws CorruptDataException;

    JavaLocation getLocation() throws CorruptDataException;
}
