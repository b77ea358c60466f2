/*
 * Holds fixed flag bits, type codes, monitor pool sizes and a thread shift as integer constants
 * for reading the dump; it has no behaviour of its own.
 */
package com.ibm.jvm.ras.dump.format;

/**
 * Object flag and type code constants used when reading the dump.
 */
public class DvTypeCodes {

	public static final int OBJ_IsArray         = 2;
	public static final int OBJ_HashedAndMoved  = 4;
	public static final int OBJ_Hashed          = 1;
	public static final int OBJ_TYPECODE        = 5;
	public static final int OBJ_TYPECODE_SHIFT  = 3;
	/**
	 * With OBJ_TYPECODE at 5 the mask is (1 << 5) - 1 = 31, five bits, which OBJ_TYPECODE_SHIFT of
	 * 3 places above the flag bits 1, 2 and 4.
	 */
	public static final int OBJ_TYPECODE_MASK   = (( 1 << OBJ_TYPECODE ) - 1);
	public static final int T_CHAR              = 5;
	public static final int T_BOOLEAN           = 4;
	public static final int T_FLOAT             = 6;
	public static final int T_DOUBLE            = 7;
	public static final int T_BYTE              = 8;
	public static final int T_SHORT             = 9;
	public static final int T_INT               = 10;
	public static final int T_UINTEGER          = 12;
	public static final int T_LONG              = 11;
	public static final int T_CLASS             = 2;
	public static final int T_NORMAL_OBJECT     = 0;
	public static final int INIT_MONITOR_COUNT  = 32;
	public static final int FREE_MONITOR_THRESHOLD = 5;
	public static final int POOL_EXPANSION_QUANTUM = 2;
	public static final int SYS_THREAD_NULL     = 0;
	/**
	 * Matches the 16-bit right shift applied to the thread ident in
	 * DvThreadDetails.processThreads.
	 */
	public static final int ThreadShift         = 16;
}
