package com.ibm.jvm.ras.zseries;

public class Add extends RXAssignInstruction {

	/**
	 * The superclass marks r1 unknown; the sum is not tracked.
	 */
	Add(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "A   ";
	}

}
