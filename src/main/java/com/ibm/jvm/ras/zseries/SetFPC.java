package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0xb384; the mnemonic is padded to four characters.
 */
public class SetFPC extends RREInstruction
{
   SetFPC(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "SFPC";
   }
}
