package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form S; construction makes the engine forget r1's value.
 */
public class Subtract extends RXAssignInstruction {

	Subtract(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "S   ";
	}

}
