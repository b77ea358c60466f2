package com.ibm.jvm.ras.io;

/**
 * Memory read by address, e.g. an address space of a dump. The zSeries
 * disassembler reads its instruction words through it.
 */
public interface RandomAccessStream
{
   /**
    * The big-endian word at address, which need not be word aligned.
    */
   int readInt(int address) throws Exception;
}
