/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageModule, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

public interface ImageModule {

    String getName() throws CorruptDataException;

    Properties getProperties() throws CorruptDataException;

    Iterator getSections();

    Iterator getSymbols();
}
