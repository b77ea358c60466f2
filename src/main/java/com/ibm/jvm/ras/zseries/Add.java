package com.ibm.jvm.ras.zseries;

/**
 * Decoded by Engine for opcode 0x5a; the mnemonic is padded to four characters.
 */
public class Add extends RXAssignInstruction
{
   Add(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "A   ";
   }
}
