package com.ibm.dtfj.sov;

import java.util.Iterator;

/**
 * Something that hands out a fresh iterator over effigies on each call.
 */
public interface EffigyIterator {

	public Iterator getIterator();
}
