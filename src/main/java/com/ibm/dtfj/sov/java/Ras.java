package com.ibm.dtfj.sov.java;

/**
 * The RAS anchor the JVM leaves in its dump. Each dump format reads it in its own subclass.
 */
public abstract class Ras {

	/** address of the JVM's RAS structure (jvm_ras_t) */
	public long jvmRas;
}
