/*
 * Engine builds this for opcode 0x1e and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class AddLogicalR extends RRAssignInstruction
{
   AddLogicalR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "ALR ";
   }
}
