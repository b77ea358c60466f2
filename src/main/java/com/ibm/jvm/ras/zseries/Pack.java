package com.ibm.jvm.ras.zseries;

public class Pack extends SSInstruction {

	Pack(Engine engine, int word1, int word2) {
	    super(engine, word1, word2);
	}

    public String mnemonic() {
		return "PACK";
	}

	// l() already adds 1 to the length byte, so undo that before splitting the nibbles
	int l1() {
		return ((l() - 1) >> 4) + 1;
	}

	/**
	 * Length byte 0x52 gives l() of 0x53, so l1() is 6 and l2() is 3.
	 */
	int l2() {
		return ((l() - 1) & 15) + 1;
	}

	/**
	 * Overrides the SS form to print a separate length for each operand.
	 */
	public String toString() {
		return mnemonic() + "   x'" + hx(d1()) + "'(" + hx(l1()) + ",$r" + b1() + "),x'" + hx(d2()) + "'(" + hx(l2()) + ",$r" + b2() + ")";
	}

}
