/*
 * Engine builds this for opcode 0x49 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class CompareHalfword extends RXInstruction
{
   CompareHalfword(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "CH  ";
   }
}
