/*
 * An RRE instruction whose mnemonic is SFPC; all decoding stays in the superclass.
 */
package com.ibm.jvm.ras.zseries;

public class SetFPC extends RREInstruction {

	SetFPC(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "SFPC";
	}

}
