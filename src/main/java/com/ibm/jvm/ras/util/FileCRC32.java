/*
 * Computes a CRC32 over the leading bytes of a file by skipping through a CheckedInputStream,
 * which reads the skipped bytes into the checksum. main prints each argument with its checksum.
 */
package com.ibm.jvm.ras.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FileCRC32 {

	CRC32 checkSum;

	public static void main(String[] argv) {
		for (int i = 0; i < argv.length; i++) {
			System.out.println(argv[i] + " " + (new FileCRC32(new File(argv[i]))).getValue());
		}
	}

	public FileCRC32(File f) {
		// Skipping the file's full length checksums the whole file.
		this(f, f.length());
	}

	public FileCRC32(File f, long skipBytes) {
		this.checkSum = new CRC32();
		CheckedInputStream is = null;
		try {
			is = new CheckedInputStream(new FileInputStream(f), checkSum);
		} catch (IOException ex) {
			ex.printStackTrace();
			// If the file cannot be opened, the checksum keeps its initial value of zero.
			return;
		}
		try {
			is.skip(skipBytes);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public long getValue() {
		return checkSum.getValue();
	}
}
