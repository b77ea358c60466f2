package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0x56; the mnemonic is padded to four characters.
 */
public class Or extends RXAssignInstruction
{
   Or(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "O   ";
   }
}
