package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0x17; the mnemonic is padded to four characters.
 */
public class XorR extends RRAssignInstruction
{
   XorR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "XR  ";
   }
}
