package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form STM printing r1, r3 and a base-displacement operand.
 */
public class StoreMultiple extends RSInstruction {

	StoreMultiple(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
	    return "STM ";
	}

}
