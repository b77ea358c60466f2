/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaField, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;

public interface JavaField {

    String getName();

    String getSignature();

    int getModifiers();

    JavaClass getDeclaringClass();

    Object get(JavaObject object) throws CorruptDataException, MemoryAccessException;

    boolean getBoolean(JavaObject object) throws CorruptDataException, MemoryAccessException;

    byte getByte(JavaObject object) throws CorruptDataException, MemoryAccessException;

    char getChar(JavaObject object) throws CorruptDataException, MemoryAccessException;

    double getDouble(JavaObject object) throws CorruptDataException, MemoryAccessException;

    float getFloat(JavaObject object) throws CorruptDataException, MemoryAccessException;

    int getInt(JavaObject object) throws CorruptDataException, MemoryAccessException;

    long getLong(JavaObject object) throws CorruptDataException, MemoryAccessException;

    short getShort(JavaObject object) throws CorruptDataException, MemoryAccessException;

    String getString(JavaObject object) throws CorruptDataException, MemoryAccessException;
}
