package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form STC; it leaves tracked register state untouched.
 */
public class StoreCharacter extends RXInstruction {

	StoreCharacter(Engine engine, int word) {
		super(engine, word);
	}
	
	public String mnemonic() {
	    return "STC ";
	}

}
