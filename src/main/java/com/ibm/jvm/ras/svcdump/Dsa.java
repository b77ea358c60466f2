package com.ibm.jvm.ras.svcdump;

/**
 * A dynamic save area: +4 back chain, +8 forward chain, +12 saved r14 (the pc), +16 saved r15
 * (the entry point). A DSA with a back chain must be its predecessor's forward chain. An entry
 * point carrying the LE signature 0x00C300C5 at +4 has at +12 the offset of its PPA1, which holds
 * two EBCDIC names, each after a halfword length: the function, then the program.
 */
public class Dsa extends Base {
    static final int LE_SIGNATURE = 0x00C300C5;

    Tcb tcb;
    AddressSpace space;
    public int address;
    boolean isDownStack;
    int back, pc, entry;

    /**
     * @throws Exception if no DSA is at address
     */
    public Dsa(Tcb tcb, int address, boolean isDownStack) throws Exception {
        this.tcb = tcb;
        this.space = tcb.space;
        this.address = address;
        this.isDownStack = isDownStack;
        back = space.readInt(address + 4);
        pc = space.readInt(address + 12);
        entry = space.readInt(address + 16);
        if (back != 0 && space.readInt(back + 8) != address) {
            throw new Exception("no dsa at " + hex(address));
        }
    }

    public int address() {return address;}

    public Dsa previous() {
        try {
            return (back == 0) ? null : new Dsa(tcb, back, isDownStack);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The number of DSAs back along the chain.
     */
    public int prevCount() {
        int n = 0;
        for (Dsa d = previous(); d != null && n < 1000; d = d.previous()) n++;
        return n;
    }

    public int entryPoint() {return entry;}
    public int offset() {return pc - entry;}

    String ppa1Name(int which) {
        try {
            int ep = entry & 0x7fffffff;
            if (space.readInt(ep + 4) == LE_SIGNATURE) {
                int p = ep + space.readInt(ep + 12);
                for (int i = 0; i < which; i++) p += 2 + space.readUnsignedShort(p);
                byte[] b = new byte[space.readUnsignedShort(p)];
                for (int i = 0; i < b.length; i++) b[i] = (byte) space.readUnsignedByte(p + 2 + i);
                return Cp1047.getString(b, 0, b.length);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String function() {
        String name = ppa1Name(0);
        return (name == null) ? "(unknown function at " + hex(entry) + ")" : name;
    }

    public String program() {
        String name = ppa1Name(1);
        return (name == null) ? "(unknown program)" : name;
    }
}
