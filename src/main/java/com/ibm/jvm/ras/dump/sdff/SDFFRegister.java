/*
 * Wraps one register from a REGISTER set as a single value that answers each DvRegister query as
 * hex text, an address or the raw long.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvRegister;

/**
 * One register of a REGISTER set: an 8-byte name and its value. It has no subregisters.
 */
public class SDFFRegister extends DvRegister
{
    String name;
    long value;

    public SDFFRegister(String name, long value)
    {
        this.name = name;
        this.value = value;
    }

    public DvAddress getAddressValue()
    {
        return new DvAddress(value);
    }

    public String getStringValue()
    {
        return Long.toHexString(value);
    }

    public String[] getStringArray()
    {
        return new String[] { getStringValue() };
    }

    public String description()
    {
        return name;
    }

    /**
     * subcall_id is ignored: with no subregisters every id gives the same value, and getCount is
     * 1.
     */
    public long getValue(int subcall_id)
    {
        return value;
    }

    public String getName(int subcall_id)
    {
        return name;
    }

    public long getCount()
    {
        return 1;
    }
}
