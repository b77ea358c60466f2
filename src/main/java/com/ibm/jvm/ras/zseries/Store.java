package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form ST; it leaves tracked register state untouched.
 */
public class Store extends RXInstruction {

	Store(Engine engine, int word) {
		super(engine, word);
	}
	
	public String mnemonic() {
		return "ST  ";
	}

}
