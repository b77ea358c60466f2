/*
 * Stand-in for the image API type com.ibm.dtfj.image.Image, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

import java.util.Iterator;

public interface Image {

    Iterator getAddressSpaces();

    long getCreationTime() throws DataUnavailable;

    long getInstalledMemory() throws DataUnavailable;

    int getProcessorCount() throws DataUnavailable;

    String getProcessorType();

    String getProcessorSubType();

    String getSystemType();

    String getSystemSubType();
}
