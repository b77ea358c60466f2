/*
 * Engine builds this for opcode 0x5e and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class AddLogical extends RXAssignInstruction
{
   AddLogical(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "AL  ";
   }
}
