package com.ibm.jvm.ras.zseries;

/**
 * Six-byte storage-to-storage form split over two words: word1 holds the length byte, b1 and d1,
 * and word2's top halfword holds b2 and d2.
 */
public abstract class SSInstruction extends Instruction {

    int word1;
    int word2;

    SSInstruction(Engine engine, int word1, int word2) {
        this.engine = engine;
        this.word1 = word1;
        this.word2 = word2;
    }

    public int length() {
        return 6;
    }

    /**
     * The encoded byte is one less than the length, so byte 0x07 prints as 8.
     */
    int l() {
        return ((word1 >> 16) & 0xff) + 1;
    }

    int b1() {
        return (word1 >> 12) & 15;
    }

    int d1() {
        return word1 & 0xfff;
    }

    int b2() {
        // Only word2's upper halfword is used; its low halfword is never read.
        return (word2 >> 28) & 15;
    }

    int d2() {
        return (word2 >> 16) & 0xfff;
    }

    public String toString() {
        return mnemonic() + "   x'" + hx(d1()) + "'(" + hx(l()) + ",$r" + b1() + "),x'" + hx(d2()) + "'($r" + b2()
                + ")";
    }

}
