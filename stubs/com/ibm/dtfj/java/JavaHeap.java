/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaHeap, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import java.util.Iterator;

public interface JavaHeap {

    String getName();

    Iterator getObjects();

    Iterator getSections();
}
