/*
 * Opens an SDFF dump and builds its model in one pass. load checks the SDFFHEAD header, takes word
 * size and byte order from the architecture bits, and walks the section headers to find RAS, PRTH
 * and MMAP. It then loads the memory ranges from MMAP and builds each address space from PRTH with
 * those ranges. Every object built here shares the one RandomAccessFile, which stays open after a
 * successful load.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.BigEnd;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvRas;
import com.ibm.jvm.ras.dump.format.LittleEnd;
import com.ibm.jvm.ras.dump.format.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A flat SDFF file: the SDFFHEAD section at 0, then RAS, PRTH, MMAP and MEM sections end to end in
 * any order. The MMAP records give the file offset of each memory range.
 */
public class SDFFDump extends DvDump
{
    RandomAccessFile raf;
    int system;
    int architecture;
    int processor;
    int currentAsIndex;
    int pointerSize;
    WordType wordType;
    SDFFRas ras;
    SDFFAddressSpace[] spaces;

    /**
     * @throws IOException when the file is not an SDFF dump or cannot be read
     */
    public SDFFDump(String fileName) throws IOException
    {
        raf = new RandomAccessFile(fileName, "r");
        try {
            // A failed load closes the file before rethrowing, so no handle is left open.
            load(fileName);
        } catch (IOException e) {
            raf.close();
            throw e;
        }
    }

    private void load(String fileName) throws IOException
    {
        SdffStd head = new SdffStd(raf, 0);
        if (!head.checkMatch() || head.sectionType != SdffConstants.SEGMENT_SdffHead) {
            throw new IOException(fileName + " is not an SDFF dump");
        }
        // Reading the header left the pointer just past it, where these fields start.
        system = raf.readInt();
        architecture = raf.readInt();
        raf.readInt(); // subsystem
        processor = raf.readInt();
        raf.skipBytes(12); // processor subtype, number of processors, current processor
        currentAsIndex = raf.readInt();
        // Bit 1 is checked first: architecture 0xA (bits 2 and 8) gives 8-byte pointers and little
        // endian, and 3 gives 4-byte pointers.
        if ((architecture & 1) == 1) {
            pointerSize = 4;
        } else if ((architecture & 2) == 2) {
            pointerSize = 8;
        } else {
            throw new IOException(fileName + ": the SDFF header gives no word size");
        }
        if ((architecture & 8) == 8) {
            wordType = new LittleEnd();
        } else if ((architecture & 4) == 4) {
            wordType = new BigEnd();
        } else {
            throw new IOException(fileName + ": the SDFF header gives no byte order");
        }

        long prth = -1, mmap = -1, mmapLength = 0;
        // Sections follow each other by length, starting after the head; the walk ends at the file
        // end or at the first header that does not match.
        for (long pos = head.sectionLen; pos + SdffStd.getSize() <= raf.length();) {
            SdffStd s = new SdffStd(raf, pos);
            // A length below the header size would not move pos forward, so it also ends the walk.
            if (!s.checkMatch() || s.sectionLen < SdffStd.getSize()) {
                break;
            }
            // A later section of a type already seen replaces the earlier one.
            if (s.sectionType == SdffConstants.SEGMENT_SdffRas) {
                ras = new SDFFRas(pos, raf);
            } else if (s.sectionType == SdffConstants.SEGMENT_Sdffprth) {
                prth = pos;
            } else if (s.sectionType == SdffConstants.SEGMENT_Sdffmmap) {
                mmap = pos;
                mmapLength = s.sectionLen;
            }
            pos += s.sectionLen;
        }
        if (prth == -1 || mmap == -1) {
            throw new IOException(fileName + ": the SDFF dump has no " + (prth == -1 ? "PRTH" : "MMAP") + " section");
        }

        // adjacent records are merged into the range before them
        SDFFMemRanges[] ranges = new SDFFMemRanges[SDFFMemRanges.countThem(mmap, mmapLength, raf)];
        // kept is the next free slot; a record that loads with length 0 leaves its slot to be
        // overwritten by the next one, and only the first kept slots are copied out.
        int kept = 0;
        for (int i = 0; i < ranges.length; i++) {
            ranges[kept] = new SDFFMemRanges();
            ranges[kept].loadFromFile(mmap, mmapLength, raf, i, kept, ranges);
            if (ranges[kept].length() != 0) {
                kept++;
            }
        }
        SDFFMemRanges[] loaded = new SDFFMemRanges[kept];
        System.arraycopy(ranges, 0, loaded, 0, kept);

        // The PRTH count of address spaces follows its section header.
        raf.seek(prth + SdffStd.getSize());
        spaces = new SDFFAddressSpace[(int)raf.readLong()];
        long pos = raf.getFilePointer();
        for (int i = 0; i < spaces.length; i++) {
            spaces[i] = new SDFFAddressSpace(this, raf, pos, i, loaded);
            // The constructor moved the pointer, so this seeks back to read the record's length
            // and step to the next record.
            raf.seek(pos);
            pos += raf.readLong();
        }
    }

    public int getSystemType()
    {
        return system;
    }

    public int getArchitecture()
    {
        return architecture;
    }

    public int getProcessor()
    {
        return processor;
    }

    public DvRas getRas()
    {
        return ras;
    }

    public DvAddressSpace[] getAddressSpaces()
    {
        return spaces;
    }

    public int getCurrentAsIndex()
    {
        return currentAsIndex;
    }

    /**
     * @return the zip the RAS section points at, read from the first address space, or null
     */
    public byte[] getCTypedefs()
    {
        if (ras == null || spaces.length == 0) {
            return null;
        }
        try {
            // readBytes stops at the end of the range holding the address, so the result can be
            // shorter than typedefsLen; an unmapped address gives null.
            return spaces[0].readBytes(ras.typedefs, ras.typedefsLen);
        } catch (DvAddressException e) {
            return null;
        }
    }
}
