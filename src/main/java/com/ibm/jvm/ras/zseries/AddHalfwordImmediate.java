/*
 * Engine builds this for opcode 0xa7 when the nibble at bits 16-19 is 0x0a.
 */
package com.ibm.jvm.ras.zseries;

public class AddHalfwordImmediate extends RIAssignInstruction
{
   AddHalfwordImmediate(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "AHI ";
   }
}
