package com.ibm.jvm.ras.zseries;

/**
 * Four-byte register-immediate form OILL; construction forgets r1, so its tracked value is
 * dropped.
 */
public class OrImmediateLowLow extends RIAssignInstruction {

    OrImmediateLowLow(Engine engine, int word) {
        super(engine, word);
    }
    
    public String mnemonic() {
        return "OILL";
    }

}
