/*
 * Engine builds this for opcode 0xa7 when the nibble at bits 16-19 is 0x0e; the constructor
 * assigns the inherited fields directly.
 */
package com.ibm.jvm.ras.zseries;

/**
 * Compare Halfword Immediate
 */
public class CompareHalfwordImmediate extends RIInstruction
{
   CompareHalfwordImmediate(Engine engine, int word)
   {
      this.engine = engine;
      this.word    = word;
   }
   public String mnemonic()
   {
      return "CHI ";
   }
}
