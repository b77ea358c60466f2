package com.ibm.dtfj.sov.sdffReader;

/**
 * Names of the main manifest attributes of an SDFF archive (jar form).
 */
public class SdffArchive
{
	public static final String FORMAT_VERSION = "Sdff-Format-Version";
	public static final String SDFF_HEADER_NAME = "Sdff-Header-Name";
	public static final String SDFF_HEADER_CRC32 = "Sdff-Header-Crc32";
	public static final String ORIGINAL_DUMP_NAME = "Original-Dump-Name";
	public static final String ORIGINAL_DUMP_CRC32 = "Original-Dump-Crc32";
}
