/*
 * Engine builds this for opcode 0x4a and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class AddHalfword extends RXAssignInstruction
{
   AddHalfword(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "AH  ";
   }
}
