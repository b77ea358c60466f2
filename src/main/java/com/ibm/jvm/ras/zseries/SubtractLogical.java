package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form SL; construction makes the engine forget r1's value.
 */
public class SubtractLogical extends RXAssignInstruction {

	SubtractLogical(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
	    return "SL  ";
	}

}
