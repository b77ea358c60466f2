package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form LE, printing its first operand as $fprN; engine register state is untouched.
 */
public class LoadShort extends RXInstruction {

	LoadShort(Engine engine, int word) {
	    super(engine, word);
	}
	
	public boolean isFloatingPoint() {
	    return true;
	}
	
	public String mnemonic() {
	    return "LE  ";
	}

}
