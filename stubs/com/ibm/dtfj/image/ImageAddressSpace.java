/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageAddressSpace, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

import java.util.Iterator;

public interface ImageAddressSpace {

    Iterator getProcesses();

    ImageProcess getCurrentProcess();

    ImagePointer getPointer(long address);

    Iterator getImageSections();
}
