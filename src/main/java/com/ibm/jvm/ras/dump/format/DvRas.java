package com.ibm.jvm.ras.dump.format;

/**
 * The JVM's RAS anchor in a dump: the address of jvm_ras_t and of the zipped C type
 * definitions (jvmdcf entries).
 */
public class DvRas
{
	public long jvmRas;
	public long typedefs;
	public long typedefsLen;

	public String toString()
	{
		return "RAS: jvmRas 0x" + Long.toHexString(jvmRas) + " typedefs 0x" + Long.toHexString(typedefs)
			+ " length " + typedefsLen;
	}
}
