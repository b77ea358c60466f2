package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form LR; construction makes the engine forget r1's value.
 */
public class LoadRegister extends RRAssignInstruction {

	LoadRegister(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LR  ";
	}

}
