package com.ibm.jvm.ras.zseries;

/**
 * Four-byte storage-immediate form OI; it sets fields directly and touches no engine register
 * state.
 */
public class OrImmediate extends SIInstruction {

    OrImmediate(Engine engine, int word) {
        this.engine = engine;
        this.word = word;
    }
    
    public String mnemonic() {
        return "OI  ";
    }

}
