package com.ibm.zebedee.le;

import com.ibm.jvm.ras.svcdump.Dsa;

/**
 * A function, referenced via a stackframe.
 */
public class Function
{
    Dsa dsa;

    /**
     * Keeps only the dsa reference; every getter asks the dsa on each call.
     */
    Function(Dsa dsa)
    {
        this.dsa = dsa;
    }

    public String getName()
    {
        return dsa.function();
    }

    /**
     * Return a string identifying the program unit (e.g. executable file).
     * 
     * @return program name
     */
    public String getProgramUnit()
    {
        return dsa.program();
    }

    /**
     * @return the entry point address of the function
     */
    public long getEntryPoint()
    {
        return dsa.entryPoint();
    }
}
