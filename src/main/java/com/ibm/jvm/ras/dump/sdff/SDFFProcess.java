/*
 * Represents one process from a dump, loading its parts by scanning the process's byte range for
 * eyecatchers. The constructor first finds the environment data and loaded-module sections. It
 * then walks the thread segments one after another, jumping by each segment's length, and records
 * whether any thread is Java. The getters expose these parts. printSdff writes the process back
 * out as a segment, with the env data, the map's loaded list and each thread printing their own
 * nested parts in turn.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvEnvData;
import com.ibm.jvm.ras.dump.format.DvLoaded;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

public class SDFFProcess extends DvProcess
{

    long id;
    long numThreads;
    /**
     * Thread id to match in getCurrentThread, or -1 for none.
     */
    long currentThread;
    long signalNumber;
    String signalName;
    String commandLine;
    boolean hasJavaThreads;

    Vector threads;
    DvAddressSpace aSpace;

    long processOffset;
    long processLength;

    SDFFEnvData envInfo;
    SDFFLoaded loadList;

    public SDFFProcess(long ident, long threadCount, long ctInd, long sigNumber, String sigName, String cLine, long off, long len, RandomAccessFile raf, DvAddressSpace p_aSpace)
    {
        threads = new Vector();

        id = ident;
        numThreads = threadCount;
        currentThread = ctInd;
        signalNumber = sigNumber;
        signalName = sigName;
        commandLine = cLine;
        processOffset = off;
        processLength = len;
        aSpace = p_aSpace;

        hasJavaThreads = false; //Assume false

        byte[] eyeCatcher = SdffConstants.SEGMENT_Eye_SdffEnvData.getBytes();
        long eyecOffset = 0;

        // Every search is limited to the range from processOffset to processOffset +
        // processLength.
        long endoff = processOffset + processLength;
        long startoff = processOffset;

        DvUtils.writetoTrace("Looking for EnvData eyecatcher...");

        eyecOffset = DvUtils.findNextInFile(raf, eyeCatcher, startoff, endoff, 1);

        DvUtils.writetoTrace("... returned offset is x" + Long.toHexString(eyecOffset));
        if( -1 != eyecOffset)
        {
            // A section's length long comes just before its eyecatcher, so the section starts 8
            // bytes before the match.
            SDFFEnvData sed = SDFFEnvData.loadFromFile(eyecOffset - 8, raf);
            envInfo = sed;
        }
        else
        {
            envInfo = null;
        }

        eyeCatcher = SdffConstants.SEGMENT_Eye_SdffLoaded.getBytes();
        eyecOffset = 0;

        endoff = processOffset + processLength;
        startoff = processOffset;

        DvUtils.writetoTrace("Looking for Loaded eyecatcher...");
        eyecOffset = DvUtils.findNextInFile(raf, eyeCatcher, startoff, endoff, 1);
        DvUtils.writetoTrace("... returned offset is x" + Long.toHexString(eyecOffset));
        if( -1 != eyecOffset)
        {
            loadList = SDFFLoaded.loadFromFile(eyecOffset - 8, raf);
        }
        else
        {
            loadList = null;
        }

        /*
         * Now loop to collect threads
         */
        endoff = processOffset + processLength;
        int count = 0;

        eyeCatcher = SdffConstants.SEGMENT_Eye_SdffThread.getBytes();

        // The thread scan starts at processOffset and stops when a search returns -1 or reading a
        // segment length fails.
        for(eyecOffset = startoff;
            eyecOffset != -1;
            )
        {
            DvUtils.writetoTrace("  Looking for Thread eyecatcher...");

            eyecOffset = DvUtils.findNextInFile(raf, eyeCatcher, eyecOffset, endoff, 1);

            DvUtils.writetoTrace("  ... returned offset is x" + Long.toHexString(eyecOffset));
            if(eyecOffset != -1)
            {
                count++;
                SDFFThread sdff = SDFFThread.loadFromFile(eyecOffset - 8, raf);
                sdff.process = this;
                threads.add(sdff);
                //See if any of these threads are Jthreads and set the flag
                if(false == hasJavaThreads)
                {
                    if( true == sdff.isJava() )
                    {
                        hasJavaThreads = true;
                    }
                }

                try
                {
                    raf.seek(eyecOffset - 8);
                    long segmentLen = raf.readLong();
                    // eyecOffset is 8 bytes into the thread segment, so adding the segment's
                    // length lands where the next eyecatcher would be if segments are contiguous.
                    // For example, a match at 0x108 with length 0x200 resumes the search at 0x308.
                    eyecOffset += segmentLen;
                }
                catch(IOException e)
                {
                    System.out.println("IOException in SDFFProcess");
                    // Setting -1 ends the loop, keeping any threads already added.
                    eyecOffset = -1;
                }
            }
        }
    }

    public DvAddressSpace getAddressSpace()
    {
        return aSpace;
    }
    public String id()
    {
        return Long.toString(id);
    }

    public DvThread[] getThreads()
    {
        // Returns an empty array, not null, when no thread was found.
        DvThread[] array = new DvThread[threads.size()];
        for(int i = 0; i < threads.size(); i++)
        {
            array[i] = (DvThread)threads.get(i);
        }
        return array;
    }

    public boolean isJava()
    {
        return hasJavaThreads;
    }

    public byte[] getMetaData()
    {
        return null;
    }

    public String getSignal()
    {
        return signalName;
    }

    public DvThread getCurrentThread()
    {
        if( currentThread == -1)
        {
            return null;
        }
        else
        {
            DvThread ct = null;
            for(int i = 0; i < threads.size(); i++)
            {
                ct = (DvThread)threads.get(i);
                // Thread ids are compared as decimal strings; if none matches, null is returned.
                if (ct.id().equals(Long.toString(currentThread)))
                {
                  return (ct);
                }
                ct = null;
            }

            return (ct);
        }
    }
       
    public DvEnvData getEnvData()
    {
        return envInfo;
    }

    public DvLoaded getLoaded()
    {
        return loadList;
    }

    /**
     * Writes the process segment: a placeholder length, eyecatcher, id, thread count, -1, signal
     * number, 8-byte signal name, 256-byte command line, a reserved long, env data and loaded
     * list, each thread, and a -1 terminator. The length is then patched at offset.
     */
    void printSdff(Sdff o, SDFFMemoryMap map) throws IOException
    {
        long offset = o.getFilePointer();
        o.writeLong(0L);
        o.write(SdffConstants.SEGMENT_Eye_SdffProc.getBytes());

        o.writeLong(id);
        // The count written is the number of threads held, not numThreads from the constructor.
        o.writeLong(threads.size());
        o.writeLong(-1);
        o.writeLong(signalNumber);
        o.writeBytes(signalName, 8);
        o.writeBytes(commandLine, 256);
        o.writeLong(-1L);

        // offset2 marks the start of the env data and loaded list, which printLength measures as
        // one block before the threads are written.
        long offset2 = o.getFilePointer();
        if(envInfo != null)
        {
            envInfo.printSdff(o);
        }
        // The loaded list is written from the map's segments, not from the loadList read in the
        // constructor.
        map.printLoaded(o);
        o.printLength(offset2);

        Enumeration e = threads.elements();
        while(e.hasMoreElements())
        {
            SDFFThread s = (SDFFThread)(e.nextElement());
            s.printSdff(o);
        }

        o.writeLong(-1L);
        o.printLength(offset);
    }
}
