/*
 * Engine builds this for opcode 0x46 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class BranchOnCount extends RXInstruction
{
   BranchOnCount(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "BCT ";
   }
}
