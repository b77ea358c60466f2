/*
 * Stand-in for the image API type com.ibm.dtfj.java.JavaClassLoader, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

public interface JavaClassLoader {

    Iterator getDefinedClasses();

    Iterator getCachedClasses();

    JavaClass findClass(String name);

    JavaObject getObject() throws CorruptDataException;
}
