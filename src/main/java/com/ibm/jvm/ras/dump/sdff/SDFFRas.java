package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvRas;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The RAS section: after its header, long jvmRas, long typedefs (address of the jvmdcf zip in
 * dump memory) and long typedefsLen.
 */
public class SDFFRas extends DvRas
{
    public SDFFRas(long offset, RandomAccessFile raf) throws IOException
    {
        raf.seek(offset + SdffStd.getSize());
        jvmRas = raf.readLong();
        typedefs = raf.readLong();
        typedefsLen = raf.readLong();
    }
}
