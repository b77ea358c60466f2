package com.ibm.dtfj.sov;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wraps each proxy of an iterator in the named effigy as it is handed out. CorruptData elements
 * pass through unchanged, and a null iterator is empty.
 */
public class EffigyProxyIterator implements Iterator {

	private String effigyName;
	private Iterator proxies;
	private AddressSpaceProxy context;
	private String platformName;

	public EffigyProxyIterator(String effigyName, Iterator proxies, AddressSpaceProxy context, String platformName) {
		this.effigyName = effigyName;
		this.proxies = proxies;
		this.context = context;
		this.platformName = platformName;
	}

	public boolean hasNext() {
		return proxies != null && proxies.hasNext();
	}

	public Object next() {
		if (proxies == null) {
			throw new NoSuchElementException();
		}
		return Effigy.create(effigyName, proxies.next(), context, platformName);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
