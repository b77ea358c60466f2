package com.ibm.jvm.ras.zseries;

/**
 * Four-byte register-immediate form MHI; construction forgets r1, so the engine treats it as
 * unknown.
 */
public class MultiplyHalfwordImmediate extends RIAssignInstruction {

    MultiplyHalfwordImmediate(Engine engine, int word) {
        super(engine, word);
    }
    
    public String mnemonic() {
        return "MHI ";
    }

}
