/*
 * Engine builds this for opcode 0x07. It uses the same mask-to-name table as BranchOnCondition but
 * prints a register operand. It does not override nextAddress, so the disassembly steps on as the
 * inherited code decides.
 */
package com.ibm.jvm.ras.zseries;

public class BranchOnConditionR extends RRInstruction
{
   BranchOnConditionR(Engine engine, int word)
   {
      super(engine, word);
   }
   /**
    * Masks 6 and 9 throw an Error; mask 0 is handled by toString before this is reached.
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

         default: throw new Error("Unknown branch mask " + r1());
         }
      return opcode + " ";
   }
   /**
    * For example, mask 8 with r2 of 14 prints BEQ    $r14, and mask 0 prints NOP whatever the
    * register.
    */
   public String toString()
   {
      if (r1() == 0)
         return "NOP";
      return mnemonic() + "   $r" + r2();
   }
}
