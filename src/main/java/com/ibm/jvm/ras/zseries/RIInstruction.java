package com.ibm.jvm.ras.zseries;

/**
 * Four-byte register-immediate form: r1 is bits 20-23 of the word and i2 is its low halfword.
 */
public abstract class RIInstruction extends Instruction {

	int word;

	RIInstruction() {
	}

	public int length() {
		return 4;
	}

	int r1() {
		return (word >> 20) & 15;
	}

	/**
	 * Sign-extended, so a low halfword of 0xffff yields -1 and prints as ffffffff.
	 */
	short i2() {
		return (short)word;
	}

	public String toString() {
		return mnemonic() + "   $r" + r1() + ", x'" + hx(i2()) + "'";
	}

}
