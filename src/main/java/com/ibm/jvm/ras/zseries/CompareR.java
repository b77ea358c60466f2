/*
 * Engine builds this for opcode 0x19 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class CompareR extends RRInstruction
{
   CompareR(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "CR  ";
   }
}
