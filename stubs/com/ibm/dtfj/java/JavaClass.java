/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaClass, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;

import java.util.Iterator;

public interface JavaClass {

    String getName() throws CorruptDataException;

    JavaClass getComponentType() throws CorruptDataException;

    /** Names of the interfaces. */
    Iterator getInterfaces();

    ImagePointer getID();

    Iterator getDeclaredFields();

    Iterator getDeclaredMethods();

    Iterator getConstantPoolReferences();

    boolean isArray() throws CorruptDataException;

    JavaObject getObject() throws CorruptDataException;

    JavaClass getSuperclass() throws CorruptDataException;

    int getModifiers() throws CorruptDataException;

    JavaClassLoader getClassLoader() throws CorruptDataException;
}
