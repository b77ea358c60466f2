package com.ibm.jvm.ras.zseries;

/**
 * Stands in for a word that matched no known instruction: it assumes four bytes and prints the raw
 * word as eight hex digits.
 */
public class Unknown extends Instruction {

	int word;

	Unknown(Engine engine, int word) {
	    this.engine = engine;
		this.word = word;
	}

	public int length() {
		return 4;
	}

	public String mnemonic() {
		return null;
	}

	public String toString() {
		return "Unknown: " + hex(word);
	}

}
