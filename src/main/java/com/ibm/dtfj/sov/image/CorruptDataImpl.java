package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;

/**
 * Describes data that could not be read, with the address where that happened if known.
 * Iterators hand these out in place of the elements they could not build.
 */
public class CorruptDataImpl implements CorruptData {

	private ImagePointer address;
	private String description;

	public CorruptDataImpl(String description_) {
		this(null, description_);
	}

	public CorruptDataImpl(ImagePointer address_, String description_) {
		address = address_;
		description = description_;
	}

	/** @return the address of the corrupt data, null if it is not known */
	public ImagePointer getAddress() {
		return address;
	}

	public String toString() {
		return description;
	}
}
