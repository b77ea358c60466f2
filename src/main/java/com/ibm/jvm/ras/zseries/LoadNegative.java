package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form LNR; construction makes the engine forget r1's value.
 */
public class LoadNegative extends RRAssignInstruction {

	LoadNegative(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LNR ";
	}

}
