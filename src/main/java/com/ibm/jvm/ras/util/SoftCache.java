package com.ibm.jvm.ras.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map whose values are held softly, so the garbage collector may drop them when memory runs
 * short. A dropped value reads as null, as if it had never been put.
 */
public class SoftCache {

	HashMap map = new HashMap();

	public Object get(Object key) {
		SoftReference ref = (SoftReference) map.get(key);
		return ref == null ? null : ref.get();
	}

	public Object put(Object key, Object value) {
		SoftReference old = (SoftReference) map.put(key, new SoftReference(value));
		return old == null ? null : old.get();
	}
}
