/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageThread, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

public interface ImageThread {

    String getID() throws CorruptDataException;

    Iterator getRegisters();

    Iterator getStackFrames();

    Iterator getStackSections();

    Properties getProperties();
}
