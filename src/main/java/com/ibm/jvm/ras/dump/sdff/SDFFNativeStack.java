/*
 * Builds, writes and reads the NSTACKTR section holding a native stack trace. It has the same
 * shape as the Java stack section but stores four values per frame. printSdff writes a length
 * long, an eyecatcher, an entry count, then each frame as four longs plus a name length and name
 * bytes, then 32 spare bytes of 127 and a trailing -1. loadFromFile reads that layout back, prints
 * any metadata found before the trailing long, and gives the frames to the superclass through
 * setFrames.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvNativeFrame;
import com.ibm.jvm.ras.dump.format.DvNativeStack;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SDFFNativeStack extends DvNativeStack
{
    /**
     * The starting 64 covers the length, eyecatcher, entry count, 32 spare bytes and trailing
     * long. Each frame adds 40 plus its name bytes.
     */
    private long length = 64;
    private byte[] eyecatcher = {78, 83, 84, 65, 67, 75, 84, 82}; //NSTACKTR
    private byte[] spare = new byte[32];
    private long nullMetaData = -1;
    private byte[] metadata;

    /**
     * Set only by the array constructor. A stack built by loadFromFile leaves it null, so its
     * getLength stays 64 and its printSdff writes no frames.
     */
    private DvNativeFrame[] nativeFrames;

    public SDFFNativeStack()
    {
        super();
    }

    public SDFFNativeStack(DvNativeFrame[] frames)
    {
        super(frames);
        for(int i = 0; i < spare.length; i++)
        {
            spare[i] = (byte)127;
        }
        this.nativeFrames = frames;
        /* Work out the section size here:
        * length (8)
        * NSTACKTR (8)
        * Entries (8)
        * Entries * 8 * 5 (4 longs and a length) plus the name bytes
        * 32 bytes of spare
        * metadata (8)
        */
        if(nativeFrames != null)
        {
            for(int i = 0; i < nativeFrames.length; i++)
            {
                // Each frame takes five longs: four frame values and the name length. For example,
                // three frames with names of 4, 0 and 9 bytes give 64 + 3*40 + 13 = 197.
                length += 40;
                if(nativeFrames[i].getName() != null)
                {
                    length += nativeFrames[i].getName().getBytes().length;
                }
            }
        }
    }

    public long getLength()
    {
        return length;
    }

    public void printSdff(RandomAccessFile raf)
    {
        try
        {
            raf.writeLong(length);
            raf.write(eyecatcher);
            // The count, frame fields and name bytes are written in the order loadFromFile reads
            // them, and must stay in step with the sum in the constructor.
            raf.writeLong((nativeFrames == null ? 0 : nativeFrames.length));
            if(nativeFrames != null)
            {
                for(int i = 0; i < nativeFrames.length; i++)
                {
                    raf.writeLong(nativeFrames[i].getMb());
                    raf.writeLong(nativeFrames[i].getPc());
                    raf.writeLong(nativeFrames[i].getSp());
                    raf.writeLong(nativeFrames[i].getFrameType());
                    if(nativeFrames[i].getName() != null)
                    {
                        raf.writeLong(nativeFrames[i].getName().getBytes().length);
                        raf.write(nativeFrames[i].getName().getBytes());
                    }
                    else
                    {
                        // A null name becomes length 0 with no bytes.
                        raf.writeLong(0);
                    }
                }
            }
            raf.write(spare);
            raf.writeLong(nullMetaData);
        }
        catch(Exception e)
        {
            System.out.println("Error dumping NSTACKTR section");
            // Wrapped unchecked so the caller learns of the failure; bytes already written stay in
            // the file.
            throw new RuntimeException("Error dumping NSTACKTR section", e);
        }
    }

    public static SDFFNativeStack loadFromFile(long offset, RandomAccessFile raf)
    {
        DvUtils.writetoTrace("Entry to SDFFNativeStack:loadFromFile...");
        long startoffset = offset;

        DvUtils.writetoTrace("  .... Loading SDFFRegister object from file :" + offset);
        SDFFNativeStack sdffNativeStack = new SDFFNativeStack();

        try
        {
            /* Read length */
            raf.seek(startoffset);
            long len = raf.readLong();

            /* Skip eyecatcher */
            raf.skipBytes(8);

            /* Look for metadata - get hold of the trailing long */
            raf.seek(startoffset + len - 8);
            // The trailing long at start + len - 8 is -1 when there is no metadata. Otherwise it
            // is the metadata byte count, with the metadata directly before it.
            long tmp = raf.readLong();
            if(tmp != -1)
            {
                if(tmp < 0 || tmp > Integer.MAX_VALUE || tmp > raf.length())
                {
                    throw new IOException("Invalid NSTACKTR metadata length: " + tmp);
                }
                sdffNativeStack.metadata = new byte[(int)tmp];
                raf.seek(startoffset + len - 8 - tmp);
                raf.read(sdffNativeStack.metadata);
                String metadata = new String(sdffNativeStack.metadata);
                System.out.println("nstackmd:"+metadata);
            }

            raf.seek(startoffset + 16);
            int entries = (int)raf.readLong();

            // This check runs before the zero test, so a count of 0 passes and returns below with
            // no frames set. Otherwise each frame needs at least 40 bytes; for example, 10 entries
            // need 400 bytes left in the file.
            if(entries < 0 || (long)entries * 40 > raf.length() - raf.getFilePointer())
            {
                throw new IOException("Invalid NSTACKTR entry count: " + entries);
            }

            DvNativeFrame[] nframes = new DvNativeFrame[entries];

            if(entries == 0 || nframes == null)
            {
                return sdffNativeStack;
            }
            for(int i = 0; i < entries; i++)
            {
                nframes[i] = new DvNativeFrame();
                nframes[i].setMb(raf.readLong());
                nframes[i].setPc(raf.readLong());
                nframes[i].setSp(raf.readLong());
                // Only four longs are read per frame, matching printSdff.
                nframes[i].setFrameType((int)raf.readLong());

                int len2 = (int)raf.readLong();
                if(len2 > 0)
                {
                    // A name longer than the remaining file ends the load. A zero or negative
                    // length leaves the frame without a name.
                    if(len2 > raf.length() - raf.getFilePointer())
                    {
                        throw new IOException("Invalid NSTACKTR frame name length: " + len2);
                    }
                    byte[] name = new byte[len2];
                    if(name != null)
                    {
                        raf.read(name);
                    }
                    nframes[i].setName(name);
                }
            }
            /*
            * These are the frames contained in this stack
            */
            sdffNativeStack.setFrames(nframes);
        }
        catch(IOException e)
        {
            // setFrames is reached only after every frame is read, so a failure part way through
            // leaves the returned stack with no frames.
            DvUtils.errorMsg("IOException in SDFFNativeStack: loadFromFile", 0);
        }
        DvUtils.writetoTrace("Exit from SDFFNativeStack:loadFromFile");
        return sdffNativeStack;
    }
}
