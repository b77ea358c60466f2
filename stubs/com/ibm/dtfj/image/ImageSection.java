/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageSection, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public interface ImageSection {

    ImagePointer getBaseAddress();

    long getSize();

    String getName();

    boolean isExecutable() throws DataUnavailable;

    boolean isReadOnly() throws DataUnavailable;

    boolean isShared() throws DataUnavailable;
}
