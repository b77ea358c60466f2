package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form STAM printing r1, r3 and a base-displacement operand.
 */
public class StoreAccessMultiple extends RSInstruction {

	StoreAccessMultiple(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
	    return "STAM";
	}

}
