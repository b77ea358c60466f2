/*
 * Engine builds this for opcode 0x4d. Like BranchAndLink, it follows r15 plus a positive
 * displacement, but only when that target lies beyond the current address, so backward targets
 * fall through.
 */
package com.ibm.jvm.ras.zseries;

public class BranchAndSave extends RXInstruction
{
   BranchAndSave(Engine engine, int word)
   {
      super(engine, word);
   }
   public int nextAddress(int address)
   {
      if (engine.r15PointsToEntry
           && b2() == 15
           && x2() == 0
           && d2() > 0)
         {
            int target = engine.getRegister(15)+d2();
            if (target > address)
               return target;
         }
      // Default action
      return address + length();
   }
   public String mnemonic()
   {
      return "BAS ";
   }
}
