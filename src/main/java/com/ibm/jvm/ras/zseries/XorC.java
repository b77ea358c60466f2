/*
 * An SS instruction built from two words, whose mnemonic prints as XC, padded.
 */
package com.ibm.jvm.ras.zseries;

public class XorC extends SSInstruction {

	XorC(Engine engine, int word1, int word2) {
	    super(engine, word1, word2);
	}
	
	public String mnemonic() {
		return "XC  ";
	}

}
