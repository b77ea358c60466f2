package com.ibm.jvm.ras.zseries;

/**
 * Six-byte relative-long form that prints its resolved target rather than the raw offset.
 */
public class LoadAddressRelativeLong extends Instruction {

	int r1;
	int i2;
	int address;
	
	LoadAddressRelativeLong(Engine engine, int address, int r1, int i2) {
		this.engine = engine;
		this.r1 = r1;
		this.i2 = i2;
		this.address = address;
	}

    public int length() {
        return 6;
    }

	public String mnemonic() {
		return null;
	}

	public String toString() {
		// The offset i2 counts halfwords, so address 0x1000 with i2 0x10 prints 0x00001020.
		return "LARL   $r" + r1 + ", 0x" + hex(address + (i2 * 2));
	}
}
