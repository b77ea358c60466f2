package com.ibm.jvm.ras.zseries;

/**
 * Four-byte register-immediate form TMH; unlike the RIAssignInstruction forms, it leaves r1's
 * tracked value alone.
 */
public class TestUnderMaskHigh extends RIInstruction {

	TestUnderMaskHigh(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
		return "TMH ";
	}

}
