/*
 * Engine builds this for opcode 0x4f and prints it as a four-character mnemonic.
 */
package com.ibm.jvm.ras.zseries;

/**
 * Convert To Binary
 */
public class ConvertToBinary extends RXInstruction
{
   ConvertToBinary(Engine engine, int word)
   {
      super(engine, word);
   }
   public String mnemonic()
   {
      return "CVB ";
   }
}
