package com.ibm.zebedee.le;

import com.ibm.zebedee.dumpreader.AddressSpace;
import com.ibm.zebedee.mvs.Tcb;

import java.io.IOException;

/**
 * The Language Environment common anchor area of a TCB, found along the chain
 * TCB+312 -> STCB, STCB+240 -> LAA, LAA+76 -> LCA, LCA+8 -> CAA.
 */
public class Caa
{
    long address;

    /**
     * @throws CaaNotFound if a link of the chain is not in the dump
     */
    public Caa(Tcb tcb) throws CaaNotFound
    {
        AddressSpace space = tcb.space();
        try
        {
            long stcb = space.readInt(tcb.address() + 312) & 0xffffffffL;
            long laa = space.readInt(stcb + 240) & 0xffffffffL;
            long lca = space.readInt(laa + 76) & 0xffffffffL;
            address = space.readInt(lca + 8) & 0xffffffffL;
        }
        catch (IOException e)
        {
            throw new CaaNotFound();
        }
    }

    public long address()
    {
        return address;
    }
}
