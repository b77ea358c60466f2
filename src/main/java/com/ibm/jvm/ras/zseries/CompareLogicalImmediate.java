/*
 * Engine builds this for opcode 0x95; the constructor assigns the inherited engine and word fields
 * directly.
 */
package com.ibm.jvm.ras.zseries;

/**
 * Compare Logical Immediate
 */
public class CompareLogicalImmediate extends SIInstruction
{
   CompareLogicalImmediate(Engine engine, int word)
   {
      this.engine = engine;
      this.word    = word;
   }
   public String mnemonic()
   {
      return "CLI ";
   }
}
