/*
 * Declares the view of a whole dump image: system, subsystem, architecture and processor codes
 * with matching description tables, plus accessors for address spaces, metadata, C typedefs, word
 * length and type, creation time, installed memory and named structure descriptors. Positive codes
 * index their table directly, and entry zero holds the unknown text, since the unknown code, -1,
 * is not a valid index.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.ras.dump.format.WordType;

import java.util.Iterator;

public interface ImageProxy {


	/* system types */
	public static final int SYSTEM_IS_UNKNOWN = -1;
	public static final int SYSTEM_IS_WINDOWS = 1;
	public static final int SYSTEM_IS_AIX = 2;
	public static final int SYSTEM_IS_LINUX = 3;
	public static final int SYSTEM_IS_OS390 = 4;

	static final String[] SYSTEM_DESCRIPTION = 
		new String[] {"!!!Unknown System!!!", "Windows", "AIX",
					"Linux", "OS390"};
	
	/* subsystem types */
	public static final int SUBSYS_IS_UNKNOWN = -1;
	public static final int SUBSYS_WINNT = 1;
	public static final int SUBSYS_WIN2000 = 2;
	public static final int SUBSYS_WIN95 = 3;
	public static final int SUBSYS_WIN98 = 4;
	public static final int SUBSYS_WINME = 5;
	public static final int SUBSYS_WINXP = 6;
	
	public static final int SUBSYS_AIX51 = 7;
	public static final int SUBSYS_AIX52 = 8;
	
	public static final int SUBSYS_REDHAT = 9;
	public static final int SUBSYS_SUSE = 10;
	public static final int SUBSYS_OS390 = 11;
	
	public static final int SUBSYS_AIX433 = 12;


	/**
	 * Entry n describes SUBSYS code n, e.g. 12 gives "AIX 4.3.3 or above"; the codes are not
	 * grouped by system, so AIX 4.3.3 comes after OS390.
	 */
	static final String[] SUBSYSTEM_DESCRIPTION = 
		new String[] {"!!!Unknown SubSystem!!!", "Windows NT", "Windows 2000",
					"Windows 95", "Windows 98", "Windows ME", "Windows XP", 
					"AIX 5.1", "AIX 5.2", "REDHAT", "SUSE",
					"OS 390", "AIX 4.3.3 or above"};


	/* architecture types */
	public static final int ARCHITECTURE_IS_UNKNOWN = -1;

	/**
	 * These are bit flags to be combined with OR: one bitness bit and one endianness bit.
	 */
	public static final int ARCHITECTURE_IS_32BIT = 1;
	public static final int ARCHITECTURE_IS_64BIT = 2;
	public static final int ARCHITECTURE_IS_BIGENDIAN = 4;
	public static final int ARCHITECTURE_IS_LITTLEENDIAN = 8;

	/**
	 * Indexed by the OR of the architecture flags: 1|4 = 5 gives "32 bit - Big Endian" and 2|8 =
	 * 10 gives "64 bit - Little Endian", while 3 and 7 report ambiguous bitness; only the values 0
	 * to 10 have entries.
	 */
	static final String[] ARCHITECTURE_DESCRIPTION = 
		new String[] {"Unknown or invalid Architecture", "32 bit - Unknown endianess",  "64 bit - Unknown endianess", 
						"Ambiguous architecture value", "Big Endian - Unknown bitness", "32 bit - Big Endian", 
						"64 bit - Big Endian", "Big Endian - ambiguous bitness", "Little Endian - Unknown bitness", 
						"32 bit - Little Endian", "64 bit - Little Endian"};

	
	/* processor types */
	public static final int PROCESSOR_IS_UNKNOWN = -1;
	public static final int PROCESSOR_IS_INTEL = 1;
	public static final int PROCESSOR_IS_PPC = 2;
	
	static final String[] PROCESSOR_DESCRIPTION = 
		new String[] {"Unknown processor", "Intel processor", "Motorola Power PC"};
	
	/* processor subtypes */
	public static final int PROC_SUBTYPE_UNKNOWN = -1;
	public static final int PROC_SUBTYPE_IS_PENTIUM = 1;
	public static final int PROC_SUBTYPE_IS_PENTIUM2 = 2;
	public static final int PROC_SUBTYPE_IS_PENTIUM3 = 3;
	public static final int PROC_SUBTYPE_IS_PENTIUM4 = 4;
	
	static final String[] PROC_SUBTYPE_DESCRIPTION = 
		new String[] {"Unknown processor subtype", "Pentium", "Pentium II", "Pentium III", "Pentium IV"};

	
	public Iterator getAddressSpaces();

	public String getSystemType();
	
	public String getSystemSubType();
	
	public String getProcessorType();
	
	public String getProcessorSubType();

	public int getCurrentProcessor();

	public int getProcessorCount() throws DataUnavailable;
	
	
	public byte[] getMetaData();

	public byte[] getCTypedefs();

	public Ras getRas();

	/**
	 * WordLength stores the length in bytes by dividing the bit count by 8, so 64 bits gives a
	 * size of 8.
	 */
	public WordLength getWordLength();

	public WordType getWordType();

	public int getImageType();

	public String getImageDescription();

	public long getInstalledMemory() throws DataUnavailable;

	public long getCreationTime() throws DataUnavailable;
	
	/* returns the descriptor matching the name of the structure */
	
	public DataObjectDescriptor getDescriptor(String structureName);
}
