package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0x1a; the mnemonic is padded to four characters.
 */
public class AddR extends RRAssignInstruction
{
   AddR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "AR  ";
   }
}
