package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0xd7; the mnemonic is padded to four characters.
 */
public class XorC extends SSInstruction
{
   XorC(Engine engine, int word1, int word2)
   {
      super(engine, word1, word2);
   }
   public String mnemonic()
   {
      return "XC  ";
   }
}
