package com.ibm.jvm.ras.zseries;

/**
 * Decodes an RX load and, when the operand address can be resolved, puts the word read there into
 * r1.
 */
public class Load extends RXAssignInstruction {

	Load(Engine engine, int word) {
	    super(engine, word);
		// The superclass constructor has already killed r1, so any exception from address() or
		// readInt leaves r1 unknown.
		try {
			int addr = address();
			int value = engine.ras.readInt(addr);
			engine.putRegister(r1(), value);
		} catch (Exception ex) {
		}
	}
	
	public String mnemonic() {
		return "L   ";
	}

}
