/*
 * An RX assign instruction whose mnemonic prints as O, padded to four characters.
 */
package com.ibm.jvm.ras.zseries;

public class Or extends RXAssignInstruction {

	Or(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "O   ";
	}

}
