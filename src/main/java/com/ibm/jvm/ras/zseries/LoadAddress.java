package com.ibm.jvm.ras.zseries;

/**
 * Decodes LA and records the computed operand address itself as r1's tracked value.
 */
public class LoadAddress extends RXAssignInstruction {

	LoadAddress(Engine engine, int word) {
	    super(engine, word);
		// If address() throws, r1 stays killed by the superclass constructor.
		try {
			int addr = address();
			engine.putRegister(r1(), addr);
		} catch (Exception ex) {
		}
	}
	
	public String mnemonic() {
		return "LA  ";
	}

}
