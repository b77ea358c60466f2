/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageSignalHandler, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public interface ImageSignalHandler {

    ImagePointer getHandler();

    String getSignalName();

    int getSignalNumber();

    boolean isSIG_DFL();

    boolean isSIG_ERR();

    boolean isSIG_IGN();
}
