package com.ibm.jvm.ras.zseries;

/**
 * Four-byte RX form with r1, index x2, base b2 and 12-bit displacement d2 packed in the word;
 * address() resolves the operand from the engine's tracked registers for subclasses that simulate
 * their effect.
 */
public abstract class RXInstruction extends Instruction {

    int word;

    RXInstruction(Engine engine, int word) {
        this.engine = engine;
        this.word = word;
    }

    public int length() {
        return 4;
    }

    int r1() {
        return (word >> 20) & 15;
    }

    int x2() {
        return (word >> 16) & 15;
    }

    int b2() {
        return (word >> 12) & 15;
    }

    int d2() {
        return word & 0xfff;
    }

    /**
     * Index 0 means no index and adds nothing; a nonzero index or the base without a valid tracked
     * value throws "bad address". For example, x2 0, b2 holding 0x2000 and d2 0x10 give 0x2010.
     */
    int address() throws Exception {
        int n = 0;
        if (x2() != 0) if (engine.validRegister(x2())) n = engine.getRegister(x2());
        else throw new Exception("bad address");
        if (engine.validRegister(b2())) return n + engine.getRegister(b2()) + d2();
        throw new Exception("bad address");
    }

    /**
     * Subclasses return true to print r1 as a floating-point register.
     */
    public boolean isFloatingPoint() {
        return false;
    }

    public String toString() {
        // A zero index is left out of the text entirely, so the operand reads x'd'($rB).
        String xx2 = (x2() == 0) ? "" : "$r" + x2() + ",";
        String rr1 = (isFloatingPoint()) ? "$fpr" : "$r";
        return mnemonic() + "   " + rr1 + r1() + ", x'" + hx(d2()) + "'(" + xx2 + "$r" + b2() + ")";
    }

}
