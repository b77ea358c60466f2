/*
 * Engine builds this for opcode 0x5d and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class Divide extends RXInstruction
{
   Divide(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "D   ";
   }
}
