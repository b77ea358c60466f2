package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0x57; the mnemonic is padded to four characters.
 */
public class Xor extends RXAssignInstruction
{
   Xor(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "X   ";
   }
}
