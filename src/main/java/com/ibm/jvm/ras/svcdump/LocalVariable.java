/*
 * Describes one entry of a method's local variable table, with its fields read at construction
 * from the entry address. Name and signature are held as constant pool indices and resolved to
 * text through the owning class only when asked for.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CType;

public class LocalVariable extends Base {
    HeapMethod mb;
    AddressSpace space;
    int address, name, signature, slot, pcStart, pcRange, cp;

    LocalVariable(HeapMethod mb, int address) throws Exception {
        this.mb = mb;
        this.address = address;
        space = mb.jvm.space;

        // All five fields are unsigned shorts located through the localvar type description.
        name = (int)space.readUnsignedShort(address + CType.offsetof("localvar" , "name", -1));
        signature = (int) space.readUnsignedShort(address + CType.offsetof("localvar" , "signature", -1));
        slot = (int) space.readUnsignedShort(address + CType.offsetof("localvar" , "slot", -1));
        pcStart = (int)space.readUnsignedShort(address + CType.offsetof("localvar" , "pcStart", -1));
        pcRange = (int)space.readUnsignedShort(address + CType.offsetof("localvar" , "pcRange", -1));

        cp = mb.classclass.cbConstantPool();
    }

    String name() throws Exception {
        return mb.classclass.cpGetUTF8(
            name);
    }

    String signature() throws Exception {
        return mb.classclass.cpGetUTF8(
            signature);
    }

    int slot() {
        return slot;
    }

    int pcStart() {
        return pcStart;
    }

    int pcRange() {
        return pcRange;
    }
}
