package com.ibm.jvm.ras.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * An SDFF file being written. Numbers are written big endian; memory is copied as it is.
 */
public class Sdff extends RandomAccessFile
{
    /** file positions of the MMAP records written so far */
    Vector mapRecords = new Vector();

    public Sdff(String fileName) throws IOException
    {
        super(fileName, "rw");
        setLength(0);
    }

    /**
     * Sets the length long at offset to the bytes written since offset.
     */
    public void printLength(long offset) throws IOException
    {
        long end = getFilePointer();
        seek(offset);
        writeLong(end - offset);
        seek(end);
    }

    /**
     * The MMAP records hold offsets in the copied core; the core starts here, so add this position
     * to each of them.
     */
    public void fixupMap() throws IOException
    {
        long base = getFilePointer();
        for (int i = 0; i < mapRecords.size(); i++) {
            long fileOffset = ((Long)mapRecords.elementAt(i)).longValue() + 32;
            seek(fileOffset);
            long coreOffset = readLong();
            seek(fileOffset);
            writeLong(coreOffset + base);
        }
        seek(base);
    }

    public void align(int boundary) throws IOException
    {
        while (getFilePointer() % boundary != 0) {
            write(0);
        }
    }

    /**
     * Writes exactly len bytes of s, cut or padded with zeros.
     */
    public void writeBytes(String s, int len) throws IOException
    {
        byte[] b = new byte[len];
        byte[] text = s.getBytes("ASCII");
        System.arraycopy(text, 0, b, 0, Math.min(len, text.length));
        write(b);
    }

    /**
     * Writes the length of s, s and zeros up to a multiple of 8 bytes.
     */
    public void writeString(String s) throws IOException
    {
        writeLong(s.length());
        writeBytes(s, (s.length() + 7) / 8 * 8);
    }
}
