/*
 * Engine builds this for opcode 0x0d and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class BranchAndSaveR extends RRInstruction
{
   BranchAndSaveR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "BASR";
   }
}
