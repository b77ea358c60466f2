package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RRE form whose two registers sit in the word's low byte, r1 in bits 4-7 and r2 in bits
 * 0-3.
 */
public abstract class RREInstruction extends Instruction {

	int word;

	RREInstruction(Engine engine, int word) {
	    this.engine = engine;
		this.word = word;
	}

	public int length() {
		return 4;
	}

	/**
	 * For example, a low byte of 0x12 prints as $r1, $r2.
	 */
	int r1() {
		return (word >> 4) & 15;
	}

	int r2() {
		return word & 15;
	}

	public String toString() {
		return mnemonic() + "   $r" + r1() + ", $r" + r2();
	}

}
