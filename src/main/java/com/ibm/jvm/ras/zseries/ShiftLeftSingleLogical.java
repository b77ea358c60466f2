package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form SLL, printed as r1 and a base-displacement operand without r3.
 */
public class ShiftLeftSingleLogical extends RSGapInstruction {

	ShiftLeftSingleLogical(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
		return "SLL ";
	}

}
