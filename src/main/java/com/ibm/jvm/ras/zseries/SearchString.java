package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RRE form SRST whose two registers come from the word's low byte.
 */
public class SearchString extends RREInstruction {

	SearchString(Engine engine, int word) {
		super(engine, word);
	}
	
	public String mnemonic() {
		return "SRST";
	}

}
