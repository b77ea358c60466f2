package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0x54; the mnemonic is padded to four characters.
 */
public class And extends RXAssignInstruction
{
   And(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "N   ";
   }
}
