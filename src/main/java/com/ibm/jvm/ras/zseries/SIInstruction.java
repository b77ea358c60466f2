package com.ibm.jvm.ras.zseries;

/**
 * Four-byte storage-immediate form: the immediate byte i2 is bits 16-23, base b1 bits 12-15 and
 * displacement d1 the low 12 bits.
 */
public abstract class SIInstruction extends Instruction {
    
    int word;

    SIInstruction() {
    }

    public int length() {
        return 4;
    }

    int b1() {
        return (word >> 12) & 15;
    }

    int d1() {
        return word & 0xfff;
    }

    int i2() {
        return (word >> 16) & 0xff;
    }

    /**
     * The storage operand prints before the immediate, both in unpadded hex.
     */
    public String toString() {
        return mnemonic() + "   x'" + hx(d1()) + "'($r" + b1() + "), x'" + hx(i2()) + "'";
    }

}
