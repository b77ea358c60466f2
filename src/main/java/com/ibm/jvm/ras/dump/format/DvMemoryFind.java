/*
 * Holds the settings for a memory search as strings and counts.
 */
package com.ibm.jvm.ras.dump.format;

public class DvMemoryFind {
	String    findText;
   String    startAddress;
   String    finishAddress;
   int       displayBytes;
   int       byteBoundary;
   int       occurences;      
	
	public DvMemoryFind() {
		findText       = "";
		startAddress   = "";
		finishAddress  = "";
		displayBytes   = 255;
		byteBoundary   = 1;
		occurences     = 1;
	}

	public DvMemoryFind(String text) {
		// Runs the no-argument constructor first, so only the search text differs from the
		// defaults.
		this();
		findText = text;
	}
}
