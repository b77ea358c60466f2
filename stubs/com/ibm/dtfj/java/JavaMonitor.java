/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaMonitor, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

public interface JavaMonitor {

    String getName() throws CorruptDataException;

    JavaObject getObject();

    JavaThread getOwner() throws CorruptDataException;

    Iterator getEnterWaiters();

    Iterator getNotifyWaiters();
}
