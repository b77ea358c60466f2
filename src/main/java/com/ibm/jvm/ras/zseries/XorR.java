/*
 * An RR assign instruction whose mnemonic prints as XR, padded to four characters.
 */
package com.ibm.jvm.ras.zseries;

public class XorR extends RRAssignInstruction {

	XorR(Engine engine, int word) {
	    super(engine, word);
	}
	
	public String mnemonic() {
		return "XR  ";
	}

}
