/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImagePointer, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

public interface ImagePointer {

    ImagePointer add(long offset);

    long getAddress();

    ImageAddressSpace getAddressSpace();

    byte getByteAt(long offset) throws MemoryAccessException, CorruptDataException;

    double getDoubleAt(long offset) throws MemoryAccessException, CorruptDataException;

    float getFloatAt(long offset) throws MemoryAccessException, CorruptDataException;

    int getIntAt(long offset) throws MemoryAccessException, CorruptDataException;

    long getLongAt(long offset) throws MemoryAccessException, CorruptDataException;

    ImagePointer getPointerAt(long offset) throws MemoryAccessException, CorruptDataException;

    short getShortAt(long offset) throws MemoryAccessException, CorruptDataException;

    boolean isExecutable() throws DataUnavailable;

    boolean isReadOnly() throws DataUnavailable;

    boolean isShared() throws DataUnavailable;
}
