package com.ibm.dtfj.sov.java;

import java.util.Iterator;

/**
 * One heap of the dumped JVM.
 */
public interface JavaHeapProxy {

	public String getName();

	/** @return JavaObjectProxy elements */
	public Iterator getObjects();

	public Iterator getSections();
}
