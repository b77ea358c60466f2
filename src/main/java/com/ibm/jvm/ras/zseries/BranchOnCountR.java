/*
 * Engine builds this for opcode 0x06 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class BranchOnCountR extends RRInstruction
{
   BranchOnCountR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "BCTR";
   }
}
