/*
 * Stand-in for the image API type com.ibm.dtfj.java.sov.SovJavaObject, the provider-specific
 * JavaObject, which is not in this tree. It holds only the member the tree implements.
 */
package com.ibm.dtfj.java.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;

public interface SovJavaObject extends JavaObject {

    /** Copies length elements of this array from srcPos into dst from dstPos, like System.arraycopy. */
    void arraycopy(int srcPos, Object dst, int dstPos, int length) throws MemoryAccessException, CorruptDataException;
}
