/*
 * Engine builds this for opcode 0xbf; the constructor also sets the inherited mask flag to true.
 */
package com.ibm.jvm.ras.zseries;

public class InsertCharactersUnderMask extends RSInstruction
{
   InsertCharactersUnderMask(Engine engine, int word)
   {
      this.engine = engine;
      this.word   = word;
      this.mask   = true;
   }
   public String mnemonic()
   {
      return "ICM ";
   }
}
