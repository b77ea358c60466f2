package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form with r1 in bits 20-23, r3 in bits 16-19, base b2 in bits 12-15 and a 12-bit
 * displacement d2.
 */
public abstract class RSInstruction extends Instruction {

	int word;
	/**
	 * When set, r3 prints as a bare number rather than as a $r register.
	 */
	boolean mask;

	RSInstruction() {
	}

	public int length() {
		return 4;
	}

	int r1() {
		return (word >> 20) & 15;
	}

	int r3() {
		return (word >> 16) & 15;
	}

	int b2() {
		return (word >> 12) & 15;
	}

	int d2() {
		return word & 0xfff;
	}

	public String toString() {
		String rr3 = (mask) ? "" : "$r";
		return mnemonic() + "   $r" + r1() + ","+rr3+r3()+",x'" + hx(d2()) + "'($r" + b2() + ")";
	}

}
