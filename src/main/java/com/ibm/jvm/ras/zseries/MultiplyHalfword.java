package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form MH; construction makes the engine forget r1's value.
 */
public class MultiplyHalfword extends RXAssignInstruction {

	MultiplyHalfword(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "MH  ";
	}

}
