package com.ibm.jvm.ras.dump.format;

/**
 * This class supplies the toLong() method for big endian architecures
 *
 */
public class BigEnd implements WordType
{
    public long toLong( byte[] bb )
    {
        return toLong( bb, bb.length );
    }

    /**
     * Byte 0 is most significant, and only the first wordsize bytes are read. For example, {0x01,
     * 0x02} gives 0x0102 = 258.
     */
    public long toLong( byte[] bb, int wordsize )
    {
        long mylong = 0L;
        for ( int i=0; i<wordsize; i++ )
        {
            mylong = (mylong << 8) + (0xFF & bb[i]);
        }
        return mylong;
    }
}
