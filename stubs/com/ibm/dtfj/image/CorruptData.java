/*
 * Stand-in for the image API type com.ibm.dtfj.image.CorruptData, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

/** Data in the image that could not be read as what it should be. */
public interface CorruptData {

    ImagePointer getAddress();

    String toString();
}
