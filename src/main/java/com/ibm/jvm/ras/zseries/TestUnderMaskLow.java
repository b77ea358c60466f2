package com.ibm.jvm.ras.zseries;

/**
 * Four-byte register-immediate form TML; unlike the RIAssignInstruction forms, it leaves r1's
 * tracked value alone.
 */
public class TestUnderMaskLow extends RIInstruction {

	TestUnderMaskLow(Engine engine, int word) {
		this.engine = engine;
		this.word = word;
	}
	
	public String mnemonic() {
		return "TML ";
	}

}
