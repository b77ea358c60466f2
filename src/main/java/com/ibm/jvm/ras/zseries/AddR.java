package com.ibm.jvm.ras.zseries;

public class AddR extends RRAssignInstruction {

	/**
	 * The superclass marks r1 unknown; the sum is not tracked.
	 */
	AddR(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "AR  ";
	}

}
