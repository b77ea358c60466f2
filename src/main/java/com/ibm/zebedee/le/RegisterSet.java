package com.ibm.zebedee.le;

/**
 * The register set,
 * either as captured by a CEE3DMP memory dump, or from a native stackframe.
 * <p>
 * This interface is subject to refinement.
 * For example, how is the arms registers set represented?
 */
public class RegisterSet
{
    public long[] getRegisters()
    {
        throw new Error("tbc");
    }

    public long getPSW()
    {
        throw new Error("tbc");
    }
}
