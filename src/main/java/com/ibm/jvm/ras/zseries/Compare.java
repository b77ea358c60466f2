/*
 * Engine builds this for opcode 0x59 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class Compare extends RXInstruction
{
   Compare(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "C   ";
   }
}
