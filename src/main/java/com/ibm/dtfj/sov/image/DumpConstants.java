package com.ibm.dtfj.sov.image;

/***
 * Stores most of the constants for TDump - contains a mixture of values and descriptions
 *
 *
 */
public class DumpConstants {

	public static final int SOVEREIGN_IMAGE = 1;
	public static final int J9_IMAGE = 2;

	/* Shared values */
	public static final int ANSWER_UNKNOWN = -1;

	/**
	 * These are bit flags, so a width and an endianness can be combined; 32-bit little-endian is 1
	 * | 8 = 9.
	 */
	public static final int ARCH_IS_32BIT = 1;
	public static final int ARCH_IS_64BIT = 2;
	public static final int ARCH_IS_BIGENDIAN = 4;
	public static final int ARCH_IS_LITTLEENDIAN = 8;		

	public static String[] ARCH_DESCRIPTIONS = new String[]{"32-bit ", "64-bit ", "BigEndian ", "LittleEndian "};

	private DumpConstants() {}
}
