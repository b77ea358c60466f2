/*
 * Relative branches: address() prints the stored instruction address plus 2*i2() as hex.
 */
package com.ibm.jvm.ras.zseries;

public abstract class BranchRelative extends RIInstruction
{
   int address;

   BranchRelative()
   {
   }
   public String address()
   {
      return "0x"+hex(address + 2*i2());
   }
}
