/*
 * Engine builds this for opcode 0xbd; the constructor also sets the inherited mask flag to true.
 */
package com.ibm.jvm.ras.zseries;

public class CompareCharactersUnderMask extends RSInstruction
{
   CompareCharactersUnderMask(Engine engine, int word)
   {
      this.engine = engine;
      this.word   = word;
      this.mask   = true;
   }
   public String mnemonic()
   {
      return "CLM ";
   }
}
