/*
 * Engine builds this for opcode 0xd5 and passes the next word, read at address plus 4, as
 * extraword.
 */
package com.ibm.jvm.ras.zseries;

/**
 * Compare Logical Character
 */
public class CompareLogicalCharacter extends SSInstruction
{
   CompareLogicalCharacter(Engine engine, int word, int extraword)
   {
      super(engine, word, extraword);
   }
   public String mnemonic()
   {
      return "CLC ";
   }
}
