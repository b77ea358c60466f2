package com.ibm.jvm.ras.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The 32-byte header of every SDFF section (the dtfj reader's SdffStd), read from a file and
 * written by the dump viewer's SDFF writer.
 */
public class SdffStd extends com.ibm.dtfj.sov.sdffReader.SdffStd
{
    /**
     * @param type one of the SEGMENT_ section types, 0 to 4
     */
    public SdffStd(long type, long version)
    {
        super(type, version);
    }

    /**
     * Reads the header at offset.
     */
    public SdffStd(RandomAccessFile raf, long offset) throws IOException
    {
        super(read(raf, offset));
    }

    private static byte[] read(RandomAccessFile raf, long offset) throws IOException
    {
        byte[] b = new byte[(int)getSize()];
        raf.seek(offset);
        raf.readFully(b);
        return b;
    }

    /**
     * Writes the header with length 0; Sdff.printLength sets it once the section is written.
     */
    public void printSdff(Sdff o) throws IOException
    {
        o.writeLong(0L);
        o.writeLong(sectionType);
        o.write(sectionEye);
        o.writeLong(sectionVer);
    }
}
