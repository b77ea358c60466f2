/*
 * Reads a method block from the dump's address space at address mb, decoding its name, signature,
 * access flags, bytecode range, line number and local variable tables and native routine through
 * field offsets supplied by CType. Repeated reads are cached in fields. Bytecode start, bytecode
 * length and native routine are kept only once nonzero, so a zero value is read again on each
 * call. Access flags use gotAccess, so a zero value is cached too. clProgramCounter2Method ties
 * these together, mapping a program counter to the method whose bytecode range or native entry
 * address matches it.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CType;

import java.util.Enumeration;

public class HeapMethod extends Base {
    Jvm jvm;
    int mb;
    AddressSpace space;
    HeapClass classclass;
    String fullname;
    String fullnameNoSig;
    int native_routine;
    boolean gotAccess;
    int access;
    LocalVariable[] localvar_table;
    int mbByteCode, mbByteCodeLength;

    HeapMethod(HeapClass classclass, int mb) {
        this.jvm = classclass.jvm;
        this.mb = mb;
        this.classclass = classclass;
        space = jvm.space;
    }

    /**
     * Finds the owning class from the class pointer in the first word of the method block; space
     * must be set first because that read goes through it.
     */
    HeapMethod(Jvm jvm, int mb) throws Exception {
        space = jvm.space;
        this.classclass = jvm.getClass(space.readInt(mb));
        this.jvm = jvm;
        this.mb = mb;
    }

    public int mb() {return mb;}

    /**
     * Built once as the class, a dot, then toString's name and signature; a failed read arrives
     * here as an Error thrown by toString.
     */
    public String fullname() throws Exception {
        if(fullname == null) fullname =
            classclass + "." + this;

        return fullname;
    }

    String fullnameNoSig() throws Exception {
        if(fullnameNoSig == null) fullnameNoSig =
            classclass + "." + mbName();

        return fullnameNoSig;
    }

    String mbName() throws Exception {
        // The pointer to the name string sits 8 bytes into the block and the signature pointer 4
        // bytes in; a null pointer reads as "none".
        int address = space.readInt(mb + 8);
        return (address == 0) ? "none" : space.readString(address);
    }

    String mbSignature() throws Exception {
        int address = space.readInt(mb + 4);
        return (address == 0) ? "none" : space.readString(address);
    }

    public String toString() {
        try {
            return mbName() + " " +
                mbSignature();
        } catch (Exception e) {
            // Failures are printed and then rethrown as an unchecked Error, since toString cannot
            // declare checked exceptions.
            System.err.println("problem with toString for mb " + hex(mb));
            e.printStackTrace();

            throw new Error("error getting mbName: " + e);
        }
    }

    public int mbLocalVariableCount() throws Exception {
        return (int)space.readUnsignedShort(mb + CType.offsetof("methodblock", "nlocals", -1));
    }

    int native_index() throws Exception {
        return (int)space.readUnsignedShort(mb + CType.offsetof("methodblock", "native_index", -1));
    }

    int mbByteCode() throws Exception {
        // Zero means not yet read, so a block whose code pointer is zero is read again on every
        // call.
        if(mbByteCode != 0) return mbByteCode;

        int disp = CType.offsetof("methodblock", "code", 20);

        // get the PC of the bytecode
        mbByteCode = space.readInt(mb + disp);

        return mbByteCode;
    }

    int mbCode() throws Exception {
        return mbByteCode();
    }

    int mbByteCodeLength() throws Exception {
        if(mbByteCodeLength != 0) return mbByteCodeLength;

        int disp = CType.offsetof("methodblock", "code_length", -1);

        mbByteCodeLength = (int)space.readUnsignedShort(mb + disp);

        return mbByteCodeLength;
    }

    int mbArgsSize() throws Exception {
        int disp = CType.offsetof("methodblock", "args_size", -1);

        return (int)space.readUnsignedShort(mb + disp);
    }

    int mbAccess() throws Exception {
        if(gotAccess) return access;

        // The access field lies in the MemberBlock embedded in the method block, so its address is
        // the sum of both offsets.
        int disp =
            CType.offsetof("methodblock", "member", 0) +
            CType.offsetof("MemberBlock", "access", 12);

        access = (int)space.readUnsignedShort(mb + disp);

        gotAccess = true;
        return access;
    }

    public int mbCompiledCode() throws Exception {
        // The xe, jit_data and CompiledCode offsets are added together, treating each structure as
        // embedded inside the previous one rather than reached through a pointer.
        int disp = CType.offsetof("methodblock", "xe", -1);
        disp += CType.offsetof("XeMethodData", "jit_data", -1);
        disp += CType.offsetof("JitMethodData", "CompiledCode", -1);
        return space.readInt(mb + disp);
    }

    public int before_compile() throws Exception {
	    int disp =
	        CType.offsetof("methodblock", "xe", -1) +
	        CType.offsetof("XeMethodData", "before_compile", -1);
	
	    return (int)space.readUnsignedShort(mb + disp);
    }

    boolean mbIsNative() throws Exception {
        // 0x100, 0x20 and 8 are the standard JVM ACC_NATIVE, ACC_SYNCHRONIZED and ACC_STATIC
        // access flags.
        return (mbAccess() & 0x100) != 0;
    }

    boolean mbIsSynchronized() throws Exception {
        return (mbAccess() & 0x20) != 0;
    }

    boolean mbIsStatic() throws Exception {
        return (mbAccess() & 8) != 0;
    }

    int pc2LineNumber(int pc) throws Exception {
        // Table entries hold offsets from the bytecode start, so pc is rebased first; entries are
        // expected in ascending pc order.
        int pc_offset = pc - mbByteCode();
        LineNumberEntry[] linenum = mbLineNumberTable();

        if(linenum.length > 0) {
            if (pc_offset < linenum[0].pc) {
                throw new Exception("pc_offset "+
                    pc_offset + " smaller than " + linenum[0].pc +
                    " pc " + hex(pc));
            }
	    
	    // An offset at or beyond the last entry belongs to it; handling this case first also keeps
	    // mid+1 in range in the search below.
	    if (pc_offset >= linenum[linenum.length - 1].pc) {
                return linenum[linenum.length - 1].line_number;
            }

            // do a binary search for the entry
            int start = 0;
            int end = linenum.length;
            while(start < end) {
                int mid = (start + end)/2;
                if(pc_offset < linenum[mid].pc) end = mid;
                else {
                    if(pc_offset < linenum[mid+1].pc) {
                        return linenum[mid].line_number;
                    }

                    start = mid;
                }
            }

            throw new Error("pc_offset " + pc_offset +
                " not found in line number table");
        } else throw new Exception(
            "no line number table found in " +
            fullname());
    }

    class LineNumberEntry {
        int pc;
        int line_number;
        LineNumberEntry(int pc, int line_number) {
            this.pc = pc; this.line_number = line_number;
        }
    }

    LineNumberEntry[] mbLineNumberTable() throws Exception {
        int lineaddress = space.readInt(
            mb + CType.offsetof("methodblock", "line_number_table", 44));

        int numberentries = space.readInt(
            mb + CType.offsetof("methodblock", "line_number_table_length", 52));

        LineNumberEntry[] lntable =
            new LineNumberEntry[numberentries];

        // 4 bytes for short pc and unsigned short line number ideally.
        CType c = CType.find("LineNumberEntry");
        // The loop below assumes 4-byte entries; when no type description exists the check is
        // skipped.
        Assert(c == null || c.getSize() == 4);

        // put the line numbers into an array.
        for(int i = 0; i < numberentries; i++) {
            // Entry i is an unsigned short pc followed by an unsigned short line number; the table
            // is read again on every call.
            int pc = (int)space.readUnsignedShort(lineaddress+4*i);
            int line_number = (int)space.readUnsignedShort(lineaddress+4*i+2);
            lntable[i] = new LineNumberEntry(pc, line_number);
        }

        return lntable;
    }

    boolean mbIsInJavaMethod(int pc) throws Exception {
        // A half-open range: the first byte past the bytecode is outside the method.
        return pc >= mbCode() &&
               pc < (mbCode() + mbByteCodeLength());
    }

    boolean mbIsInNativeMethod(int pc) throws Exception {
        // A native method matches only when pc equals its routine's entry address exactly.
        return mbIsNative() && (mbJNIRoutine() == pc);
    }

    int mbJNIRoutine() throws Exception {
        // Cached only once nonzero, like the bytecode address.
        if(native_routine != 0) return native_routine;

        // each NativeMethodBlock entry in the class's table is 8 bytes
        int nmb_offset = native_index() * 8;

        // For example, native_index 3 selects the entry 24 bytes past the start of the class's
        // native method table.
        int disposition = classclass.cbNativeMethodTable() + nmb_offset;
        
        native_routine= space.readInt(
            disposition + CType.offsetof("NativeMethodBlock", "native_routine", -1));

        return native_routine;
    }

    // relatively inefficient one.
    public static HeapMethod clProgramCounter2Method(
            Jvm jvm, int pc) throws Exception {
        // The first method whose bytecode range or native entry matches wins; JIT-compiled code is
        // searched only when no class matches, and null means no method was found.
        for(Enumeration ee = jvm.getClasses();
            ee.hasMoreElements();) {

            // go through all classes
            HeapClass hc = (HeapClass)ee.nextElement();

            // get all methods
            HeapMethod[] hms = hc.getMethods();

            for(int i = 0; i < hms.length; i++) {

                HeapMethod hm = hms[i];

                // return if in the bytecode?
                if(hm.mbIsInJavaMethod(pc)) return hm;

                // return if in native code?
                if(hm.mbIsInNativeMethod(pc)) return hm;
            }
        }

        // See if it is a Jit frame.
        HeapMethod hm = JavaFrame.search_committed_code(
            jvm, pc);

        if(hm != null) {
            return hm;
        }
            
        // not found
        return null;
    }

    // returns array of size needed.
    public LocalVariable[] mbLocalVariableTable() throws Exception {
        if(localvar_table != null) return localvar_table;

        int disposition = CType.offsetof("methodblock", "localvar_table", -1);

        int localaddress = space.readInt(mb + disposition);

        int numberentries = space.readInt(mb + CType.offsetof("methodblock", "localvar_table_length", -1));

        // A zero count yields an empty array; unlike the line number table, this code calls
        // getSize on the localvar type description without a null check.
        LocalVariable[] lvtable = new LocalVariable[numberentries];

        // Each entry is as large as the localvar type description says; entry i starts at
        // localaddress + i*size.
        int size = CType.find("localvar").getSize();

        for(int i = 0; i < numberentries; i++) {
            lvtable[i] = new LocalVariable(
                this,
                localaddress + i * size);
        }

        return lvtable;
    }
}
