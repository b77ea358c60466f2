package com.ibm.jvm.ras.zseries;

/**
 * Four-byte storage-immediate form TM, printed as a base-displacement operand then a mask byte.
 */
public class TestUnderMask extends SIInstruction {

	TestUnderMask(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
	    return "TM  ";
	}

}
