/*
 * Engine builds this for opcode 0x45. When r15 is taken to hold the entry and the operand is a
 * positive displacement off base 15 with no index, nextAddress jumps to r15 plus that
 * displacement; otherwise it steps past the instruction.
 */
package com.ibm.jvm.ras.zseries;

/**
 * Branch and Link
 */
public class BranchAndLink extends RXInstruction
{
   BranchAndLink(Engine engine, int word)
   {
      super(engine, word);
   }
   public int nextAddress(int address)
   {
      if (engine.r15PointsToEntry
           && b2() == 15
           && x2() == 0
           && d2() > 0)
         return engine.getRegister(15)+d2();
      // Default action
      return address + length();
   }
   public String mnemonic()
   {
      return "BAL ";
   }
}
