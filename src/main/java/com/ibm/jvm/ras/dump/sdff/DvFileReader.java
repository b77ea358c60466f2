package com.ibm.jvm.ras.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the core file that an SDFF file is made from.
 */
public class DvFileReader
{
    public RandomAccessFile core;

    public DvFileReader(String fileName) throws IOException
    {
        core = new RandomAccessFile(fileName, "r");
    }

    public void setPos(long pos) throws IOException
    {
        core.seek(pos);
    }

    public int read(byte[] b) throws IOException
    {
        core.readFully(b);
        return b.length;
    }
}
