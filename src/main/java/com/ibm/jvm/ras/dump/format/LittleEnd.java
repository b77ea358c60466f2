package com.ibm.jvm.ras.dump.format;

/**
 * This class supplies the toLong() method for little endian architecures
 *
 */
public class LittleEnd implements WordType
{
    public long toLong( byte[] bb )
    {
        return toLong( bb, bb.length );
    }

    /**
     * Byte 0 is least significant, and only the first wordsize bytes are read. For example, {0x01,
     * 0x02} gives 0x0201 = 513. Bytes beyond eight shift out of the long.
     */
    public long toLong( byte[] bb, int wordsize )
    {
        long mylong = 0L;
        for ( int i=wordsize-1; i>=0; i-- )
        {
            // The mask stops sign extension of negative bytes.
            mylong = (mylong << 8) + (0xFF & bb[i]);
        }
        return mylong;
    }
}
