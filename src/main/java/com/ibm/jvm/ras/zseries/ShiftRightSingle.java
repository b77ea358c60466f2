package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form SRA, printed as r1 and a base-displacement operand without r3.
 */
public class ShiftRightSingle extends RSGapInstruction {

	ShiftRightSingle(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
		return "SRA ";
	}

}
