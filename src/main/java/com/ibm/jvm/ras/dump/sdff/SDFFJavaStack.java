/*
 * Builds, writes and reads the JSTACKTR section that holds a Java stack trace. The array
 * constructor works out the section length from the frames it is given. printSdff then writes
 * these parts in order: a length long, an 8-byte eyecatcher, an entry count, each frame as six
 * longs plus a name length and name bytes, 32 spare bytes of 127, and a trailing -1. loadFromFile
 * reads the same layout back into a fresh object. It treats the trailing long as a metadata byte
 * count when it is not -1, and hands the frames to the superclass through setFrames.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvJavaStack;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SDFFJavaStack extends DvJavaStack
{
    /**
     * Starts at 64 for the fixed parts: the length, eyecatcher and entry count (8 bytes each), the
     * 32 spare bytes and the trailing long. The array constructor adds each frame's share on top.
     */
    private long length = 64;
    private byte[] eyecatcher = {74, 83, 84, 65, 67, 75, 84, 82}; //JSTACKTR
    private byte[] spare = new byte[32];
    private long nullMetaData = -1;
    /**
     * Filled only by loadFromFile, and only when the trailing long is not -1.
     */
    private byte[] metadata;

    /**
     * Set only by the array constructor, so getLength and printSdff cover just the frames passed
     * there, not frames later read by loadFromFile.
     */
    private DvJavaFrame[] javaFrames;

    public SDFFJavaStack()
    {
        super();
    }

    public SDFFJavaStack(DvJavaFrame[] frames)
    {
        super(frames);
        this.javaFrames = frames;
        for(int i = 0; i < spare.length; i++)
        {
            spare[i] = (byte)127;
        }
        /*
        * Work out the section size here:
        * length (8)
        * JSTACKTR (8)
        * Entries (8)
        * Entries * 8 * 7 (6 longs and a length) plus the name bytes
        * 32 bytes of spare
        * metadata (8)
        */
        if(javaFrames != null)
        {
            for(int i = 0; i < javaFrames.length; i++)
            {
                // Each frame takes seven 8-byte longs: the six frame values plus the name length.
                // For example, two frames with names of 10 and 0 bytes give 64 + 56 + 10 + 56 =
                // 186.
                length += 56;
                if(javaFrames[i].getName() != null)
                {
                    // Uses the same getBytes() call as printSdff, so the counted name size and the
                    // written name size agree.
                    length += javaFrames[i].getName().getBytes().length;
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
        try{
            // The write order here must match both the byte count held in length and the read
            // order in loadFromFile.
            raf.writeLong(length);
            raf.write(eyecatcher);
            raf.writeLong((javaFrames == null ? 0 : javaFrames.length));
            if(javaFrames != null)
            {
                for(int i = 0; i < javaFrames.length; i++)
                {
                    raf.writeLong(javaFrames[i].getMb());
                    raf.writeLong(javaFrames[i].getPc());
                    raf.writeLong(javaFrames[i].getSp());
                    raf.writeLong(javaFrames[i].getArgs());
                    raf.writeLong(javaFrames[i].getVars());
                    raf.writeLong(javaFrames[i].getFrameType());
                    if(javaFrames[i].getName() != null)
                    {
                        raf.writeLong(javaFrames[i].getName().getBytes().length);
                        raf.write(javaFrames[i].getName().getBytes());
                    }
                    else
                    {
                        // A null name is written as a zero length with no bytes, which
                        // loadFromFile reads back as a frame without a name.
                        raf.writeLong(0);
                    }
                }
            }
            raf.write(spare);
            raf.writeLong(nullMetaData);
        }
        catch(Exception e)
        {
            System.out.println("Error dumping JSTACKTR section");
            // The failure is rethrown unchecked so the caller sees it; any bytes already written
            // stay in the file.
            throw new RuntimeException("Error dumping JSTACKTR section", e);
        }
    }

    public static SDFFJavaStack loadFromFile(long offset, RandomAccessFile raf)
    {
        DvUtils.writetoTrace("Entry to SDFFJavaStack:loadFromFile...");
        long startoffset = offset;

        DvUtils.writetoTrace("  .... Loading SDFFRegister object from file :" + offset);
        SDFFJavaStack sdffJavaStack = new SDFFJavaStack();

        try
        {
            /* Read length */
            raf.seek(startoffset);
            // The length spans from this long through the trailing long, so the trailing long sits
            // at start + len - 8.
            long len = raf.readLong();

            /* Skip eyecatcher */
            raf.skipBytes(8);

            /* Look for metadata - get hold of the trailing long */
            raf.seek(startoffset + len - 8);
            long tmp = raf.readLong();
            // A value of -1 means no metadata. Any other value is a byte count, and the metadata
            // lies directly before the trailing long.
            if(tmp != -1)
            {
                if(tmp < 0 || tmp > Integer.MAX_VALUE || tmp > raf.length())
                {
                    throw new IOException("Invalid JSTACKTR metadata length: " + tmp);
                }
                sdffJavaStack.metadata = new byte[(int)tmp];
                raf.seek(startoffset + len - 8 - tmp);
                raf.read(sdffJavaStack.metadata);
                String metadata = new String(sdffJavaStack.metadata);
                System.out.println("jstackmd:"+metadata);
            }

            // The entry count follows the length and eyecatcher at start + 16; the eyecatcher
            // itself is never checked.
            raf.seek(startoffset + 16);
            int entries = (int)raf.readLong();

            if(entries == 0)
            {
                return sdffJavaStack;
            }

            // Each frame needs at least 56 bytes, so a count whose frames cannot fit in the rest
            // of the file is refused before the array is allocated. For example, 1000 entries need
            // 56000 bytes.
            if(entries < 0 || (long)entries * 56 > raf.length() - raf.getFilePointer())
            {
                throw new IOException("Invalid JSTACKTR entry count: " + entries);
            }

            DvJavaFrame[] frames = new DvJavaFrame[entries];

            if(frames == null)
            {
                return sdffJavaStack;
            }
            
            for(int i = 0; i < entries; i++)
            {
                frames[i] = new DvJavaFrame();
                frames[i].setMb(raf.readLong());
                frames[i].setPc(raf.readLong());
                frames[i].setSp(raf.readLong());
                frames[i].setArgs(raf.readLong());
                frames[i].setVars(raf.readLong());
                // The frame type is stored as a long but kept as an int.
                frames[i].setFrameType((int)raf.readLong());

                int len2 = (int)raf.readLong();
                if(len2 > 0)
                {
                    // A name longer than the remaining file ends the load. A zero or negative
                    // length leaves the frame without a name.
                    if(len2 > raf.length() - raf.getFilePointer())
                    {
                        throw new IOException("Invalid JSTACKTR frame name length: " + len2);
                    }
                    byte[] name = new byte[len2];
                    if(name != null)
                    {
                        raf.read(name);
                    }
                    frames[i].setName(name);
                }
            }
            /*
            * These are the frames contained in this stack
            */
            sdffJavaStack.setFrames(frames);
        }
        catch(IOException e)
        {
            // setFrames is reached only after every frame is read, so an IOException returns the
            // object with no frames from this read; metadata read earlier is kept.
            DvUtils.errorMsg("IOException in SDFFJavaStack: loadFromFile", 0);
        }
        DvUtils.writetoTrace("Exit from SDFFJavaStack:loadFromFile");
        return sdffJavaStack;
    }
}
