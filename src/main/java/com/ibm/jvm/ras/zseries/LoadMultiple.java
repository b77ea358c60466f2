package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form LM printing r1, r3 and a base-displacement operand.
 */
public class LoadMultiple extends RSInstruction {

	LoadMultiple(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
	    return "LM  ";
	}

}
