package com.ibm.dtfj.sov.image;

public class WordLength {

	public int size; // the word length in bytes
     
    /**
     * @param len is the wordlength in bits.
     */

    public  WordLength(int len){

     // Integer division: 32 bits gives 4 and 64 gives 8. A bit count that is not a multiple of 8
     // rounds down.
     size = len/8;

    }

}
