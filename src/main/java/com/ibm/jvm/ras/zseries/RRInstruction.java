package com.ibm.jvm.ras.zseries;

/**
 * Two-byte RR form: the constructor keeps only the top halfword of the fetched word, so its low
 * byte holds r1 and r2.
 */
public abstract class RRInstruction extends Instruction {

	short word;

	RRInstruction(Engine engine, int word) {
	    this.engine = engine;
		// For example, a top halfword ending in byte 0x34 gives r1 3 and r2 4.
		this.word = (short)(word >> 16);
	}

	public int length() {
		return 2;
	}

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
