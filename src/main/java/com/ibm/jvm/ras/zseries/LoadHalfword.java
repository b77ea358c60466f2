package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form LH; construction forgets r1 but, unlike Load, stores nothing.
 */
public class LoadHalfword extends RXAssignInstruction {

	LoadHalfword(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "LH  ";
	}

}
