package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form STH; it leaves tracked register state untouched.
 */
public class StoreHalfword extends RXInstruction {

	StoreHalfword(Engine engine, int word) {
		super(engine, word);
	}
	
	public String mnemonic() {
	    return "STH ";
	}

}
