package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form LCR; construction makes the engine forget r1's value.
 */
public class LoadComplement extends RRAssignInstruction {

	LoadComplement(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LCR ";
	}

}
