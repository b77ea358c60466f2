/*
 * Engine builds this for opcode 0x44 and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

public class Execute extends RXInstruction
{
   Execute(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "EX  ";
   }
}
