/*
 * Enumeration that also hands out a pair of ints as one long, and can be reset.
 */
package com.ibm.jvm.ras.util;

import java.util.Enumeration;

public interface IntPairEnumeration extends Enumeration {
	
	public long nextIntPair();

	public void reset();
}
