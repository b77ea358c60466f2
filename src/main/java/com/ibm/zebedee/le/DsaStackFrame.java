/*
 * Wraps one Dsa from the DSA chain as a stack frame; getParentFrame steps to the previous Dsa, and
 * getFunction wraps the same Dsa as a Function.
 */
package com.ibm.zebedee.le;

import com.ibm.jvm.ras.svcdump.Dsa;

/**
 * A stackframe from the DSA chain.
 */
public class DsaStackFrame
{
    Dsa dsa;
    DsaStackFrame(Dsa dsa)
    {
        this.dsa = dsa;
    }
    public long getDsaAddress()
    {
        return dsa.address();
    }
    public long getOffset()
    {
        return dsa.offset();
    }
    public DsaStackFrame getParentFrame()
    {
        // A null previous Dsa ends the chain, so callers stop walking when this returns null.
        if (dsa.previous() == null)
        {
            return null;
        }
        return new DsaStackFrame(dsa.previous());
    }
    public Function getFunction()
    {
        return new Function(dsa);
    }
}
