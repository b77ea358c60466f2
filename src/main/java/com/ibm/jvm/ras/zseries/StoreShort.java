package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form STE, printing its first operand as $fprN; register tracking is untouched.
 */
public class StoreShort extends RXInstruction {

	StoreShort(Engine engine, int word) {
		super(engine, word);
	}
	
	public boolean isFloatingPoint() {
	    return true;
	}
	
	public String mnemonic() {
	    return "STE ";
	}

}
