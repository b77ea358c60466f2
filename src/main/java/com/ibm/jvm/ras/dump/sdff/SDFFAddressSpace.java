/*
 * Builds one address space of an SDFF dump from its ADDRSPC record. The constructor reads the
 * process records one after another, each at the position that the previous record's length gives.
 * It keeps the loaded memory ranges whose as_id equals the record's index in PRTH. readBytes then
 * serves a read by finding the range that holds the address and reading from that range's file
 * offset, through the RandomAccessFile it shares with SDFFDump, which also supplies pointer size
 * and byte order.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvMemRanges;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * An ADDRSPC record of the PRTH section: long length, eyecatcher, long id, long process count,
 * optionally int current process index and 60 bytes of padding, then the PROCESS records. Its
 * memory is the MMAP records whose as_id is the record's position in PRTH.
 */
public class SDFFAddressSpace extends DvAddressSpace
{
    SDFFDump dump;
    RandomAccessFile raf;
    long id;
    DvProcess[] processes;
    SDFFMemRanges[] ranges;

    SDFFAddressSpace(SDFFDump dump, RandomAccessFile raf, long offset, int index, SDFFMemRanges[] allRanges)
        throws IOException
    {
        this.dump = dump;
        this.raf = raf;
        // Skips the record's length long; the eyecatcher follows it.
        raf.seek(offset + 8);
        checkEye(SdffConstants.SEGMENT_Eye_SdffAs, offset);
        id = raf.readLong();
        processes = new DvProcess[(int)raf.readLong()];
        long pos = raf.getFilePointer();
        // Peeks at the first byte after the count: if a PROCESS eyecatcher starts there, the
        // records follow at once; otherwise the optional int and its padding come first.
        raf.seek(pos + 8);
        if (raf.readByte() != 'P') {
            pos += 64; // current process index and padding
        }
        for (int i = 0; i < processes.length; i++) {
            // Seeks to each record's start so reading does not depend on where the previous
            // iteration left the file pointer.
            raf.seek(pos);
            long len = raf.readLong();
            checkEye(SdffConstants.SEGMENT_Eye_SdffProc, pos);
            long pid = raf.readLong();
            long numThreads = raf.readLong();
            long currentThread = raf.readLong();
            long signalNumber = raf.readLong();
            String signalName = readText(8);
            String commandLine = readText(256);
            processes[i] = new SDFFProcess(pid, numThreads, currentThread, signalNumber, signalName, commandLine,
                                           pos, len, raf, this);
            pos += len;
        }
        Vector mine = new Vector();
        for (int i = 0; i < allRanges.length; i++) {
            // Matches on the record's index, not on its id.
            if (allRanges[i].as_id == index) {
                mine.add(allRanges[i]);
            }
        }
        ranges = (SDFFMemRanges[])mine.toArray(new SDFFMemRanges[mine.size()]);
    }

    private void checkEye(String eye, long offset) throws IOException
    {
        if (!readText(8).equals(eye)) {
            // Reports the eyecatcher's own position, 8 bytes past the record start.
            throw new IOException("No " + eye.trim() + " eyecatcher at file offset 0x" + Long.toHexString(offset + 8));
        }
    }

    /**
     * Reads len bytes as text, up to the first zero byte.
     */
    private String readText(int len) throws IOException
    {
        byte[] b = new byte[len];
        raf.readFully(b);
        return DvUtils.getStringFromBytes(b);
    }

    public String id()
    {
        return Long.toString(id);
    }

    public DvProcess[] getProcesses()
    {
        return processes;
    }

    public DvMemRanges[] getMemRanges()
    {
        return ranges;
    }

    public int pointerSize()
    {
        return dump.pointerSize;
    }

    public WordType wordType()
    {
        return dump.wordType;
    }

    public byte[] readBytes(long addr, long len) throws DvAddressException
    {
        for (int i = 0; i < ranges.length; i++) {
            long rel = addr - ranges[i].addressStart().getAddressAsLong();
            // The unsigned compare also rejects addresses below the start: there rel is negative,
            // which reads as a huge unsigned value.
            if (Long.compareUnsigned(rel, ranges[i].length()) < 0) {
                // Reads no further than the range's end: start 0x1000, length 0x100, addr 0x10F0
                // and len 0x40 give rel 0xF0 and 0x10 bytes.
                byte[] b = new byte[(int)Math.min(len, ranges[i].length() - rel)];
                try {
                    // Seek and read hold the lock together because the file pointer is shared with
                    // the dump and the other address spaces.
                    synchronized (raf) {
                        raf.seek(ranges[i].getOffset() + rel);
                        raf.readFully(b);
                    }
                } catch (IOException e) {
                    throw new DvAddressException("Cannot read 0x" + Long.toHexString(addr) + ": " + e.getMessage());
                }
                return b;
            }
        }
        throw new DvAddressException("Address 0x" + Long.toHexString(addr) + " is not in the dump");
    }
}
