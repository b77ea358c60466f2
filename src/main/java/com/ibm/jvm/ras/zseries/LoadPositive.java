package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form LPR; construction makes the engine forget r1's value.
 */
public class LoadPositive extends RRAssignInstruction {

	LoadPositive(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LPR ";
	}

}
