/*
 * Engine builds this for opcode 0x05 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class BranchAndLinkR extends RRInstruction
{
   BranchAndLinkR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "BALR";
   }
}
