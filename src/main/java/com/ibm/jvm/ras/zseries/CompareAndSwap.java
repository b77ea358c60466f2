/*
 * Engine builds this for opcode 0xba; the constructor assigns the inherited fields directly.
 */
package com.ibm.jvm.ras.zseries;

public class CompareAndSwap extends RSInstruction
{
   CompareAndSwap(Engine engine, int word)
   {
      this.engine = engine;
      this.word   = word;
   }
   public String mnemonic()
   {
      return "CS  ";
   }
}
