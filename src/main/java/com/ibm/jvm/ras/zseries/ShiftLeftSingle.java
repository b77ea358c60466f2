package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RS form SLA, printed as r1 and a base-displacement operand without r3.
 */
public class ShiftLeftSingle extends RSGapInstruction {

	ShiftLeftSingle(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
		return "SLA ";
	}

}
