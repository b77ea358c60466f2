/*
 * Decodes a run of System z instruction words read from a RandomAccessStream into Instruction
 * objects, choosing the class by the top byte of each 32-bit word. It keeps sixteen register
 * values with validity flags, which instruction classes read through getRegister. disassemble
 * seeds register 15 with the entry address, and the four-argument form also seeds register 12 with
 * a base, before decoding. Each decoded instruction picks the next address through nextAddress,
 * and branch classes use foundStart and r15PointsToEntry to jump over non-code after the entry.
 * Every line is printed to standard output, and the instructions are returned as an array.
 */
package com.ibm.jvm.ras.zseries;

import com.ibm.jvm.ras.io.RandomAccessStream;
import com.ibm.jvm.ras.util.html.Document;

import java.util.Vector;

public class Engine
{
   /**
    * Source of instruction words; readInt is called with absolute addresses.
    */
   RandomAccessStream ras;
   /**
    * Read by BranchAndLink, BranchAndSave and BranchOnCondition; while true they treat register 15
    * as the method entry and may follow r15-plus-displacement targets.
    */
   boolean        r15PointsToEntry = true;
   /**
    * Register values indexed 0 to 15, all 0 until set.
    */
   int[]          reg              = new int[16];
   /**
    * Set by putRegister and cleared by killRegister; getRegister does not consult it.
    */
   boolean[]      regValid         = new boolean[16];
   /**
    * Becomes true after the first counted instruction. Until then, opcodes 0x00 and 0x01 decode as
    * Unknown without counting, and BranchOnCondition may skip forward. disassemble never resets
    * it, so a second call on the same Engine starts from the earlier state.
    */
   boolean        foundStart       = false;

   public Engine(RandomAccessStream ras)
   {
      this.ras = ras;
   }

   /**
    * Returns the stored value even when its flag is invalid; r outside 0 to 15 throws
    * ArrayIndexOutOfBoundsException.
    */
   int getRegister(int r)
   {
      return reg[r];
   }

   public void putRegister(int r, int value)
   {
      reg[r]      = value;
      regValid[r] = true;
   }

   public boolean validRegister(int r)
   {
      return regValid[r];
   }

   /**
    * Only the flag is cleared, so getRegister still returns the old value.
    */
   public void killRegister(int r)
   {
      regValid[r] = false;
   }


   /**
    * Disassemble the given code buffer.
    */
   public Instruction[] disassemble(Document out, int entry, int instructions, int base) throws Exception
   {
      // The base must be in place before delegating, so that instructions built during decoding
      // can see register 12.
      putRegister(12, base);

      return disassemble(out, entry, instructions);
   }

   /**
    * Disassemble the given code buffer.
    */
   public Instruction[] disassemble(Document out, int entry, int instructions) throws Exception
   {
      // Walks forward from entry; each instruction's nextAddress decides the step.
      int      address = entry;
      // Branch classes compute targets as this value plus a displacement, so it must be set before
      // the first nextAddress call.
      putRegister(15, entry);
      int      word;

      Vector         decoded    = new Vector();
      // Declared outside the loop so the default case can test which instruction was decoded on
      // the previous pass.
      Instruction    instruction = null;

      // The limit counts every decoded entry, including uncounted Unknown padding, so a count of
      // zero returns an empty array.
      for (int loop=0; loop < instructions; loop++)
         {
            // Four bytes are read even for shorter formats; only the top byte picks the class, and
            // the instruction itself decides how far to advance.
            word = ras.readInt(address);

            // The unsigned shift keeps op in 0 to 255, so 0xd2... yields 0xd2 rather than a
            // negative value.
            int  op        = word >>> 24;
            // Cleared only for padding met before the start, so that such words do not set
            // foundStart.
            boolean countInstruction = true;

            switch(op)
               {
               case 0x05:
                  instruction = new BranchAndLinkR(this, word);
                  break;

               case 0x0d:
                  instruction = new BranchAndSaveR(this, word);
                  break;

               case 0x06:
                  instruction = new BranchOnCountR(this, word);
                  break;

               case 0x07:
                  instruction = new BranchOnConditionR(this, word);
                  break;

               case 0x0a:
                  instruction = new SupervisorCall(this, word);
                  break;

               case 0x89:
                  instruction = new ShiftLeftSingleLogical(this, word);
                  break;

               case 0x88:
                  instruction = new ShiftRightSingleLogical(this, word);
                  break;

               case 0x41:
                  instruction = new LoadAddress(this, word);
                  break;

               // Storage-to-storage forms need bytes beyond the first word, so the word at address
               // plus 4 is passed along as well.
               case 0xd2:
                  instruction = new MoveC(this, word, ras.readInt(address + 4));
                  break;

               case 0xf2:
                  instruction = new Pack(this, word, ras.readInt(address + 4));
                  break;

               case 0xd5:
                  instruction = new CompareLogicalCharacter (this, word, ras.readInt(address + 4));
                  break;

               case 0xd7:
                  instruction = new XorC(this, word, ras.readInt(address + 4));
                  break;

               case 0xd6:
                  instruction = new OrCharacter(this, word, ras.readInt(address + 4));
                  break;

               case 0xdd:
                  instruction = new TranslateAndTest(this, word, ras.readInt(address + 4));
                  break;

               case 0xa5:
                  // Only the 0x0b variant of 0xa5 is decoded; any other variant aborts the whole
                  // disassembly, and the instructions decoded so far are not returned.
                  if (((word >> 16) & 0x0f) == 0x0b)
                     instruction = new OrImmediateLowLow(this, word);
                  else
                     throw new Exception("Unknown instruction 0x"
                                         + hex(word)
                                         + " at 0x"
                                         + hex(address)
                                         );
                  break;

               case 0xa7:
                  // The nibble at bits 16-19 selects the variant; for example, word 0xa7f4000a
                  // gives opm 4 and so a relative branch on condition.
                  int opm = (word >> 16) & 0x0f;
                  // The relative branches receive address because their target is computed from
                  // it.
                  if (opm == 0)
                     instruction = new TestUnderMaskHigh(this, word);
                  else if (opm == 1)
                     instruction = new TestUnderMaskLow(this, word);
                  else if (opm == 0x04)
                     instruction = new BranchRelativeOnCondition(this, address, word);
                  else if (opm == 0x06)
                     instruction = new BranchRelativeOnCount(this, address, word);
                  else if (opm == 0x08)
                     instruction = new LoadHalfwordImmediate(this, word);
                  else if (opm == 0x0e)
                     instruction = new CompareHalfwordImmediate(this, word);
                  else if (opm == 0x0a)
                     instruction = new AddHalfwordImmediate(this, word);
                  else if (opm == 0x0c)
                     instruction = new MultiplyHalfwordImmediate(this, word);
                  else
                     throw new Exception("Unknown instruction 0x"
                                         + hex(word)
                                         + " at 0x"
                                         + hex(address)
                                         );
                  break;

               case 0x50:
                  instruction = new Store(this, word);
                  break;

               case 0x40:
                  instruction = new StoreHalfword(this, word);
                  break;

               case 0x42:
                  instruction = new StoreCharacter(this, word);
                  break;

               case 0x91:
                  instruction = new TestUnderMask(this, word);
                  break;

               case 0x8e:
                  instruction = new ShiftRightDouble(this, word);
                  break;

               case 0x49:
                  instruction = new CompareHalfword(this, word);
                  break;

               case 0x48:
                  instruction = new LoadHalfword(this, word);
                  break;

               case 0xbf:
                  instruction = new InsertCharactersUnderMask(this, word);
                  break;

               case 0xbd:
                  instruction = new CompareCharactersUnderMask(this, word);
                  break;

               case 0x4d:
                  instruction = new BranchAndSave(this, word);
                  break;

               case 0x4f:
                  instruction = new ConvertToBinary(this, word);
                  break;

               case 0xb2:
                  // 0xb2 instructions are identified by the full top sixteen bits, so both bytes
                  // must match.
                  if ((word & 0xffff0000) == 0xb2550000)
                     instruction = new MoveString(this, word);
                  else if ((word & 0xffff0000) == 0xb25e0000)
                     instruction = new SearchString(this, word);
                  else
                     throw new Exception("Unknown instruction 0x"
                                         + hex(word)
                                         + " at 0x"
                                         + hex(address)
                                         );
                  break;

               case 0xb3:
                  // Only 0xb384 is decoded under 0xb3; every other variant throws.
                  if ((word & 0xffff0000) == 0xb3840000)
                     instruction = new SetFPC(this, word);
                  else
                     throw new Exception("Unknown instruction 0x"
                                         + hex(word)
                                         + " at 0x"
                                         + hex(address)
                                         );
                  break;

               case 0xba:
                  instruction = new CompareAndSwap(this, word);
                  break;

               case 0x96:
                  instruction = new OrImmediate(this, word);
                  break;

               case 0x47:
                  instruction = new BranchOnCondition(this, word);
                  break;
               case 0x46:
                  instruction = new BranchOnCount(this, word);
                  break;
               case 0x45:
                  instruction = new BranchAndLink(this, word);
                  break;

               case 0x1e:
                  instruction = new AddLogicalR(this, word);
                  break;

               case 0x1f:
                  instruction = new SubtractLogicalR(this, word);
                  break;

               case 0x5a:
                  instruction = new Add(this, word);
                  break;

               case 0x5e:
                  instruction = new AddLogical(this, word);
                  break;

               case 0x54:
                  instruction = new And(this, word);
                  break;

               case 0x55:
                  instruction = new CompareLogical(this, word);
                  break;

               case 0x94:
                  instruction = new AndImmediate(this, word);
                  break;

               case 0x1a:
                  instruction = new AddR(this, word);
                  break;

               case 0xc0:
                  // For example, word 0xc0100000 has variant 0 and register 1.
                  if (((word >> 16) & 0x0f) == 0x00)
                     {
                        // register is in bits 20-23, the immediate follows the first halfword
                        int r1  = (word >> 20) & 0x0f;
                        int imm = ras.readInt(address + 2);// read 4 bytes after the first halfword

                        instruction = new LoadAddressRelativeLong(this, address, r1, imm);
                     }
                  else
                     throw new Exception("Unknown instruction 0x"
                                         + hex(word)
                                         + " at 0x"
                                         + hex(address)
                                         );
                  break;

               case 0x59:
                  instruction = new Compare(this, word);
                  break;

               case 0x18:
                  instruction = new LoadRegister(this, word);
                  break;
               case 0x58:
                  instruction = new Load(this, word);
                  break;
               case 0x5b:
                  instruction = new Subtract(this, word);
                  break;
               case 0x5d:
                  instruction = new Divide(this, word);
                  break;
               case 0x1b:
                  instruction = new SubtractR(this, word);
                  break;
               case 0x10:
                  instruction = new LoadPositive(this, word);
                  break;
               case 0x11:
                  instruction = new LoadNegative(this, word);
                  break;
               case 0x95:
                  instruction = new CompareLogicalImmediate(this, word);
                  break;
               case 0x98:
                  instruction = new LoadMultiple(this, word);
                  break;
               case 0x9b:
                  instruction = new StoreAccessMultiple(this, word);
                  break;


               case 0x57:
                  instruction = new Xor(this, word);
                  break;

               case 0x43:
                  instruction = new InsertCharacter(this, word);
                  break;
               case 0x19:
                  instruction = new CompareR(this, word);
                  break;
               case 0x15:
                  instruction = new CompareLogicalR(this, word);
                  break;
               case 0x4a:
                  instruction = new AddHalfword(this, word);
                  break;
               case 0x92:
                  instruction = new Move(this, word);
                  break;
               case 0x90:
                  instruction = new StoreMultiple(this, word);
                  break;
               case 0x8b:
                  instruction = new ShiftLeftSingle(this, word);
                  break;

               case 0x12:
                  instruction = new LoadAndTest(this, word);
                  break;
               case 0x17:
                  instruction = new XorR(this, word);
                  break;
               case 0x5f:
                  instruction = new SubtractLogical(this, word);
                  break;
               case 0x4c:
                  instruction = new MultiplyHalfword(this, word);
                  break;
               case 0x56:
                  instruction = new Or(this, word);
                  break;

               case 0x8a:
                  instruction = new ShiftRightSingle(this, word);
                  break;

               case 0x44:
                  instruction = new Execute(this, word);
                  break;

               case 0x60:
                  instruction = new StoreLong(this, word);
                  break;

               case 0x68:
                  instruction = new LoadLong(this, word);
                  break;

               case 0x70:
                  instruction = new StoreShort(this, word);
                  break;

               case 0x78:
                  instruction = new LoadShort(this, word);
                  break;

               case 0x13:
                  instruction = new LoadComplement(this, word);
                  break;

               // Before the start, 0x00 and 0x01 become uncounted Unknown entries. After it,
               // control falls into default, where 0x00 still becomes Unknown but is counted, and
               // 0x01 throws.
               case 0x0:
               case 0x1:
                  if (!foundStart)
                     {
                        instruction = new Unknown(this, word);
                        countInstruction = false;
                        break;
                     }
               default:
                  // Both this branch and the next give the same result for op 0, whatever the
                  // previous instruction was.
                  if (op == 0
                       && instruction instanceof BranchAndLink)
                     {
                        instruction = new Unknown(this, word);
                        break;
                     }

                  if (op == 0)
                     {
                        instruction = new Unknown(this, word);
                        break;
                     }

                  // Any opcode without a case ends the run with the word and address in padded
                  // hex.
                  throw new Exception("Unknown instruction 0x"
                                      + hex(word)
                                      + " at 0x"
                                      + hex(address)
                                      );
               }
            // For example, with entry 0x1000, an instruction at 0x1010 prints 0x00001010:
            // (0x00000010): followed by its toString.
            System.out.println("0x" + hex(address) + ": " + "(0x" + hex(address - entry) + "): " + instruction);
            decoded.add(instruction);

            // Plain instructions step by their length; branch classes may return a forward target
            // instead.
            address = instruction.nextAddress(address);

            // Set after nextAddress, so the first counted instruction's nextAddress still sees
            // foundStart as false.
            if (countInstruction)
               foundStart = true;
         }
      // The typed array argument makes toArray return Instruction[], so the cast succeeds.
      return (Instruction[]) decoded.toArray(new Instruction[0]);
   }

   /**
    * Unpadded hex; negative values print as eight digits in two's complement, for example -1 gives
    * ffffffff.
    */
   static String hx(int value)
   {
      String result = Integer.toHexString(value);
      return result;
   }

   /**
    * Left-pads with zeros to eight digits, for example 0x1a gives 0000001a; values already eight
    * digits long are unchanged.
    */
   static String hex(int value)
   {
      String result = Integer.toHexString(value);
      for (int loop=result.length(); loop<8; loop++)
         result = "0" + result;
      return result;
   }
}
