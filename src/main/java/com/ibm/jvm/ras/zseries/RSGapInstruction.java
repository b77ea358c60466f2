package com.ibm.jvm.ras.zseries;

/**
 * RS variant whose text omits r3, showing only r1 and the base-displacement operand; subclasses
 * set engine and word directly.
 */
public abstract class RSGapInstruction extends RSInstruction {

    RSGapInstruction() {
    }

    public String toString() {
        return mnemonic() + "   $r" + r1() + ", x'" + hx(d2()) + "'($r" + b2() + ")";
    }

}
