/*
 * An RX assign instruction whose mnemonic prints as X, padded to four characters.
 */
package com.ibm.jvm.ras.zseries;

public class Xor extends RXAssignInstruction {

	Xor(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "X   ";
	}

}
