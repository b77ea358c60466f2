package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

/**
 * A class loader of the dumped JVM and the classes it defined or cached.
 */
public interface JavaClassLoaderProxy {

	/** @return JavaClassProxy elements */
	public Iterator getDefinedClasses();

	/** @return JavaClassProxy elements */
	public Iterator getCachedClasses();

	public JavaClassProxy findClass(String name);

	public JavaObjectProxy getObject() throws CorruptDataException;
}
