package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form LD, printing its first operand as $fprN; engine register state is untouched.
 */
public class LoadLong extends RXInstruction {

	LoadLong(Engine engine, int word) {
	    super(engine, word);
	}
	
	public boolean isFloatingPoint() {
	    return true;
	}
	
	public String mnemonic() {
	    return "LD  ";
	}

}
