/*
 * Engine builds this for opcode 0x15 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class CompareLogicalR extends RRInstruction
{
   CompareLogicalR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "CLR ";
   }
}
