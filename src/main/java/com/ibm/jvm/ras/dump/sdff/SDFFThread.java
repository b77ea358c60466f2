/*
 * Loads a THREAD subsection into a thread object and writes one back. loadFromFile reads the fixed
 * fields, then searches between the subsection's start and end for REGISTER sets and for the first
 * JSTACKTR and NSTACKTR, handing those to the stack classes. printSdff writes the same layout with
 * placeholder lengths, which Sdff.printLength fills in once the contents are written.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvJavaStack;
import com.ibm.jvm.ras.dump.format.DvNativeStack;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvRegister;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * A THREAD subsection: long length, eyecatcher, long thread id, int type, int pad, long stack
 * pointer, long pc, long execenv (0 for a native thread), then REGISTER sets, a JSTACKTR and an
 * NSTACKTR found by their eyecatchers, and a trailing long -1 (no metadata).
 */
public class SDFFThread extends DvThread
{
    long threadId;
    int threadType;
    long stackPtr;
    long pc;
    long execEnv;
    DvRegister[] registers;
    SDFFJavaStack javaStack;
    SDFFNativeStack nativeStack;
    DvProcess process;

    public SDFFThread(long threadId, int threadType, long stackPtr, long pc, long execEnv, DvRegister[] registers,
                      SDFFJavaStack javaStack, SDFFNativeStack nativeStack)
    {
        this.threadId = threadId;
        this.threadType = threadType;
        this.stackPtr = stackPtr;
        this.pc = pc;
        this.execEnv = execEnv;
        this.registers = registers;
        this.javaStack = javaStack;
        this.nativeStack = nativeStack;
    }

    /**
     * Reads the subsection at offset; a read error keeps what was read so far.
     */
    public static SDFFThread loadFromFile(long offset, RandomAccessFile raf)
    {
        // These defaults let a read failure part way still return a thread, with zeros for the
        // fields not reached.
        long id = 0, sp = 0, pc = 0, ee = 0;
        int type = 0;
        Vector regs = new Vector();
        SDFFJavaStack js = null;
        SDFFNativeStack ns = null;
        try {
            raf.seek(offset);
            // end bounds every eyecatcher search to this subsection.
            long end = offset + raf.readLong();
            // The eyecatcher is skipped without being checked.
            raf.skipBytes(8);
            id = raf.readLong();
            type = raf.readInt();
            raf.readInt();
            sp = raf.readLong();
            pc = raf.readLong();
            ee = raf.readLong();

            byte[] eye = SdffConstants.SEGMENT_Eye_SdffRegister.getBytes();
            // The code treats findNextInFile's result as the eyecatcher's file position, with -1
            // when none is left before end.
            for (long loff = DvUtils.findNextInFile(raf, eye, offset, end, 1); loff != -1;) {
                // A set's length long sits 8 bytes before its eyecatcher.
                raf.seek(loff - 8);
                long setLength = raf.readLong();
                raf.skipBytes(8);
                long count = raf.readLong();
                raf.readLong(); // register size
                // Each entry is read as an 8-byte name and an 8-byte value, whatever the register
                // size field says.
                for (long i = 0; i < count; i++) {
                    byte[] name = new byte[8];
                    raf.readFully(name);
                    // trim drops padding spaces and zero bytes: the name R1 followed by six zero
                    // bytes becomes R1.
                    regs.add(new SDFFRegister(new String(name, "ASCII").trim(), raf.readLong()));
                }
                // The next search starts after this set, so its entries are not scanned again.
                loff = DvUtils.findNextInFile(raf, eye, loff - 8 + setLength, end, 1);
            }
            // Searches from the subsection start again, taking the first JSTACKTR anywhere in it.
            long loff = DvUtils.findNextInFile(raf, SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes(), offset, end, 1);
            if (loff != -1) {
                // loff - 8 is the start of the stack record, where its length long sits.
                js = SDFFJavaStack.loadFromFile(loff - 8, raf);
            }
            loff = DvUtils.findNextInFile(raf, SdffConstants.SEGMENT_Eye_SdffNstackTr.getBytes(), offset, end, 1);
            if (loff != -1) {
                ns = SDFFNativeStack.loadFromFile(loff - 8, raf);
            }
        } catch (IOException e) {
            DvUtils.errorMsg("IOException in SDFFThread: loadFromFile", 0);
        }
        return new SDFFThread(id, type, sp, pc, ee, (DvRegister[])regs.toArray(new DvRegister[regs.size()]), js, ns);
    }

    public void printSdff(Sdff o) throws IOException
    {
        // Start of the subsection, kept for printLength to fill in the length.
        long offset = o.getFilePointer();
        o.writeLong(0L);
        o.write(SdffConstants.SEGMENT_Eye_SdffThread.getBytes());
        o.writeLong(threadId);
        o.writeInt(threadType);
        o.writeInt(0);
        o.writeLong(stackPtr);
        o.writeLong(pc);
        o.writeLong(execEnv);

        // The set's length is the 32-byte header plus 16 bytes per register: 3 registers give 80.
        o.writeLong(SdffStd.getSize() + 16 * registers.length);
        o.write(SdffConstants.SEGMENT_Eye_SdffRegister.getBytes());
        o.writeLong(registers.length);
        o.writeLong(8);
        for (int i = 0; i < registers.length; i++) {
            // writeBytes cuts or zero-pads the name to 8 bytes.
            o.writeBytes(registers[i].getName(0), 8);
            o.writeLong(registers[i].getValue(0));
        }
        if (javaStack != null) {
            javaStack.printSdff(o);
        }
        if (nativeStack != null) {
            nativeStack.printSdff(o);
        }
        // A trailing -1 in place of metadata.
        o.writeLong(-1L);
        o.printLength(offset);
    }

    public DvProcess getProcess()
    {
        return process;
    }

    /**
     * @return the thread id in decimal
     */
    public String id()
    {
        return Long.toString(threadId);
    }

    /**
     * Only a positive execenv counts as a Java thread; 0 marks a native one.
     */
    public boolean isJava()
    {
        return execEnv > 0;
    }

    public DvAddress eeAddress()
    {
        return new DvAddress(execEnv);
    }

    public DvNativeStack getNativeStack()
    {
        return nativeStack;
    }

    public DvJavaStack getJavaStack()
    {
        return javaStack;
    }

    public DvAddress getPSW()
    {
        return new DvAddress(pc);
    }

    public DvRegister[] getRegisters()
    {
        return registers;
    }

    /**
     * The SDFF thread record names no JVM.
     */
    public String getJvm()
    {
        return null;
    }
}
