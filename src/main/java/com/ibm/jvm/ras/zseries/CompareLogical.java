/*
 * Engine builds this for opcode 0x55 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class CompareLogical extends RXInstruction
{
   CompareLogical(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "CL  ";
   }
}
