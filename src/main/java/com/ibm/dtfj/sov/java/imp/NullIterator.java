/*
 * An empty iterator: hasNext is always false, next always throws NoSuchElementException and remove
 * is unsupported.
 */
package com.ibm.dtfj.sov.java.imp;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class NullIterator implements Iterator
{
	public boolean hasNext()
	{
		return false;
	}

	public Object next()
	{
		throw new NoSuchElementException();
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
