/*
 * Engine builds this for opcode 0x47, with r1 holding the four-bit condition mask. Besides
 * printing, it steers disassembly: a forward branch off register 15 that is met before the first
 * real instruction is followed, so data placed after the entry is skipped.
 */
package com.ibm.jvm.ras.zseries;

public class BranchOnCondition extends RXInstruction
{
   BranchOnCondition(Engine engine, int word)
   {
      super(engine, word);
   }
   /**
    * Displacement used when following the branch; the one word singled out is redirected to 16, so
    * the d2-greater-than-1 test in nextAddress still lets it be followed.
    */
   int jitd2()
   {
      // B x'1'($r15) is treated as a branch to offset 16
      if (word == 0x47f0f001)
         return 16;
      return d2();
   }
   public int nextAddress(int address)
   {
      // With r15 seeded to entry 0x1000 by Engine, 0x47f0f001 gives target 0x1010. foundStart is
      // still false while the first counted instruction is handled, because Engine sets it only
      // after calling nextAddress.
      int target = engine.getRegister(15)+jitd2();
      if (!engine.foundStart        // check for non-code before start of method
          && engine.r15PointsToEntry
          && b2() == 15
          && x2() == 0
          && jitd2() > 1
          && target > address)
         return target;
      // Default action
      return address + length();
   }
   /**
    * Maps the mask to a three-character name plus a space; toString never calls this for mask 0,
    * and masks 6 and 9 have no case.
    */
   public String mnemonic()
   {
      String opcode = null;
      switch(r1())
         {
         case 0x1:
            opcode = "BO ";
            break;

         case 0x2:
            opcode = "BGT";
            break;

         case 0x3:
            opcode = "BC ";
            break;

         case 0x4:
            opcode = "BLT";
            break;

         case 0x5:
            opcode = "BNZ";
            break;

         case 0x7:
            opcode = "BNE";
            break;

         case 0x8:
            opcode = "BEQ";
            break;

         case 0xa:
            opcode = "BZ ";
            break;

         case 0xb:
            opcode = "BGE";
            break;

         case 0xc:
            opcode = "BNC";
            break;

         case 0xd:
            opcode = "BLE";
            break;

         case 0xe:
            opcode = "BNO";
            break;

         case 0xf:
            opcode = "B  ";
            break;

         // The Error propagates out of toString and so out of Engine's disassembly loop, which
         // prints every instruction.
         default: throw new Error("Unknown branch mask " +r1());
         }
      return opcode + " ";
   }
   /**
    * Mask 0 prints as NOP. Otherwise, for example, mask 8, d2 0x1c, x2 0 and b2 12 print BEQ
    * x'1c'($r12).
    */
   public String toString()
   {
      if (r1() == 0)
         return "NOP";

      // The index register is printed before the base only when it is nonzero.
      String index = x2() == 0 ? "" : "$r" + x2() + ",";

      return mnemonic()
         + "   x'" + hx(d2())
         + "'(" + index + "$r" + b2() + ")";
   }
}
