/*
 * Engine builds this for opcode 0xa7 with nibble 0x04 and passes the instruction's own address.
 * toString prints the mask r1 and the computed target.
 */
package com.ibm.jvm.ras.zseries;

public class BranchRelativeOnCondition extends BranchRelative
{
   BranchRelativeOnCondition(Engine engine, int address, int word)
   {
      this.engine = engine;
      this.address = address;
      this.word   = word;
   }
   public String toString()
   {
      return mnemonic()
         + "   "
         + r1()
         + ", " + address();
   }
   public String mnemonic()
   {
      return "BRC ";
   }
}
