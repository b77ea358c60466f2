package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form SRL, printed as r1 and a base-displacement operand without r3.
 */
public class ShiftRightSingleLogical extends RSGapInstruction {

	ShiftRightSingleLogical(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
		return "SRL ";
	}

}
