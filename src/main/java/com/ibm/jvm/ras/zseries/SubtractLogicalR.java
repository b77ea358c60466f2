package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form SLR; construction makes the engine forget r1's value.
 */
public class SubtractLogicalR extends RRAssignInstruction {

	SubtractLogicalR(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
	    return "SLR ";
	}

}
