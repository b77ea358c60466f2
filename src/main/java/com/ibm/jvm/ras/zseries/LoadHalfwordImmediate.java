package com.ibm.jvm.ras.zseries;

/**
 * Four-byte register-immediate form LHI; construction forgets any tracked value of r1.
 */
public class LoadHalfwordImmediate extends RIAssignInstruction {

	LoadHalfwordImmediate(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LHI ";
	}

}
