package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form SR; construction makes the engine forget r1's value.
 */
public class SubtractR extends RRAssignInstruction {

	SubtractR(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "SR  ";
	}

}
