/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaObject, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

public interface JavaObject {

    int getArraySize() throws CorruptDataException;

    long getHashcode() throws DataUnavailable, CorruptDataException;

    ImagePointer getID();

    JavaClass getJavaClass() throws CorruptDataException;

    long getPersistentHashcode() throws DataUnavailable, CorruptDataException;

    Iterator getSections();

    long getSize();

    boolean isArray() throws CorruptDataException;

    String getHeapAttributes() throws CorruptDataException;

    boolean isPinned();

    boolean isDosed();

    boolean isSwapped();

    boolean isHashed();

    boolean isMoved();

    boolean isMarked() throws CorruptDataException;

    String getLockAttributes();

    boolean isFlatLocked();

    boolean isContendedFor();

    boolean isInflatedLocked();
}
