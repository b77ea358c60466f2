package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RRE form MVST whose two registers come from the word's low byte.
 */
public class MoveString extends RREInstruction {

	MoveString(Engine engine, int word) {
		super(engine, word);
	}
	
	public String mnemonic() {
		return "MVST";
	}

}
