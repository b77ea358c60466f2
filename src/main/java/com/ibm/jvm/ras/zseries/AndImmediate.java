/*
 * Engine builds this for opcode 0x94; the constructor assigns the inherited engine and word fields
 * directly.
 */
package com.ibm.jvm.ras.zseries;

public class AndImmediate extends SIInstruction
{
   AndImmediate(Engine engine, int word)
   {
      this.engine = engine;
      this.word   = word;
   }
   public String mnemonic()
   {
      return "NI  ";
   }
}
