/*
 * An RX assign instruction whose mnemonic prints as N, padded to four characters.
 */
package com.ibm.jvm.ras.zseries;

public class And extends RXAssignInstruction {

	And(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "N   ";
	}

}
