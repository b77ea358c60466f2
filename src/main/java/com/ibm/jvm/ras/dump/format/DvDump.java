package com.ibm.jvm.ras.dump.format;

/**
 * A dump read into the viewer's model: address spaces with their processes and threads.
 */
public abstract class DvDump
{
	/**
	 * @return 1 Windows, 2 AIX, 3 Linux, 4 OS390, -1 unknown
	 */
	public abstract int getSystemType();

	/**
	 * @return flags: 1 = 32-bit, 2 = 64-bit, 4 = big endian, 8 = little endian
	 */
	public abstract int getArchitecture();

	/**
	 * @return 1 Intel, 2 PPC
	 */
	public abstract int getProcessor();

	public abstract DvRas getRas();

	public abstract DvAddressSpace[] getAddressSpaces();

	public abstract int getCurrentAsIndex();

	/**
	 * @return the zip holding the jvmdcf C type definitions, or null
	 */
	public abstract byte[] getCTypedefs();
}
