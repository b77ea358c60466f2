/*
 * Base for decoded machine instructions: each subclass reports its byte length, mnemonic and
 * assembler text, and nextAddress advances a program counter by that length.
 */
package com.ibm.jvm.ras.zseries;

public abstract class Instruction {
    
    Engine engine;
    
    public abstract String toString();

    public abstract String mnemonic();
    
    public abstract int length();
    
    public int nextAddress(int pc) {
        return pc + length();
    }

    /**
     * Left-pads to eight hex digits, so 0x1a gives "0000001a"; negative values already produce
     * eight digits.
     */
    static String hex(int v) {
        String s = Integer.toHexString(v);
        for (int n = s.length(); n < 8; n++)
            s = "0" + s;
        return s;
    }
    
    static String hx(int v) {
        return Integer.toHexString(v);
    }
}
