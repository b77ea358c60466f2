package com.ibm.jvm.ras.zseries;

/**
 * Two-byte instruction that keeps only the top halfword of the fetched word and prints that whole
 * halfword in hex.
 */
public class SupervisorCall extends Instruction {

	short word;

	SupervisorCall(Engine engine, int word) {
	    this.engine = engine;
		// The shift drops the low halfword, which belongs to whatever follows this two-byte
		// instruction.
		this.word = (short)(word >> 16);
	}

	public int length() {
		return 2;
	}

	public String toString() {
		return "SVC    x'" + hx(word) + "'";
	}

	public String mnemonic() {
		return null;
	}

}
