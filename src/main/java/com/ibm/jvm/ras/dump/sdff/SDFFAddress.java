/*
 * A DvAddress whose value setAddress can replace after it is constructed.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddress;

public class SDFFAddress extends DvAddress
{
    public SDFFAddress()
    {
    }

    public void setAddress(long address)
    {
        this.address = address;
    }
}
