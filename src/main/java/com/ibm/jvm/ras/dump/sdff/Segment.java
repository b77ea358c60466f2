package com.ibm.jvm.ras.dump.sdff;

import java.io.IOException;

/**
 * One memory segment of the core being copied into an SDFF file.
 */
public class Segment
{
    public long asId;
    public long start;
    public long length;
    /** where the segment's bytes start in the core */
    public long offset;
    /** DvModule.MODULE_IS_TEXT for the text of a loaded module, listed in LOADED */
    public int moduleType;
    public String name;

    public Segment(long asId, long start, long length, long offset, int moduleType, String name)
    {
        this.asId = asId;
        this.start = start;
        this.length = length;
        this.offset = offset;
        this.moduleType = moduleType;
        this.name = name;
    }

    /**
     * Writes the 64-byte MMAP record; Sdff.fixupMap turns the core offset into a file offset.
     */
    public void printSdff(Sdff o) throws IOException
    {
        o.mapRecords.add(Long.valueOf(o.getFilePointer()));
        o.writeLong(asId);
        o.writeLong(0L);
        o.writeLong(start);
        o.writeLong(length);
        o.writeLong(offset);
        o.writeLong(moduleType);
        o.writeLong(0L);
        o.writeLong(0L);
    }

    /**
     * Writes the LOADED entry: address, length and name.
     */
    public void printSdffLoaded(Sdff o) throws IOException
    {
        o.writeLong(start);
        o.writeLong(length);
        o.writeString(name);
    }
}
