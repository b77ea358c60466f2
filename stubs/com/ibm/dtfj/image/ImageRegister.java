/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageRegister, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public interface ImageRegister {

    String getName();

    Number getValue();
}
