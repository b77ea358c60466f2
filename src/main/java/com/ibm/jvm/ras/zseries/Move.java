package com.ibm.jvm.ras.zseries;

/**
 * Four-byte storage-immediate form MVI, printed as a base-displacement operand then a byte.
 */
public class Move extends SIInstruction {

	Move(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
	    return "MVI ";
	}

}
