package com.ibm.jvm.ras.zseries;

/**
 * Two-byte register form LTR; construction makes the engine forget r1's value.
 */
public class LoadAndTest extends RRAssignInstruction {

	LoadAndTest(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LTR ";
	}

}
