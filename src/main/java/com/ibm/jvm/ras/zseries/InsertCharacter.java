/*
 * Engine builds this for opcode 0x43 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class InsertCharacter extends RXAssignInstruction
{
   InsertCharacter(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "IC  ";
   }
}
