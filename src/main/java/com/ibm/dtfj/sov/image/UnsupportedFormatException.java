package com.ibm.dtfj.sov.image;

/**
 * Thrown when a file is not a dump of a format the reader knows.
 */
public class UnsupportedFormatException extends Exception {

	public UnsupportedFormatException(String description) {
		super(description);
	}
}
