/*
 * Enumeration that also hands out primitive ints and can be reset.
 */
package com.ibm.jvm.ras.util;

import java.util.Enumeration;

public interface IntEnumeration extends Enumeration {
	
	public int nextInt();

	public void reset();
}
