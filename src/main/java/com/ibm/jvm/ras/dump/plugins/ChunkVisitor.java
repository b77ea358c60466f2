/*
 * Base for actions applied to each chunk of a free list: visitChunk optionally logs the visit,
 * then checks that the chunk address lies in the dump before handing it to the subclass's
 * processChunk. A false result from the check or from processChunk makes ChunkWalker stop the
 * walk. All messages go through the shared OutputStrategy.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.FreeList;

public abstract class ChunkVisitor {
    /**
     * When true, every visited chunk is announced before validation, including chunks that are
     * then rejected.
     */
    boolean verbose = false;

    STGlobalData sTGlobalData;

    FreeList freeListToWalk;

    OutputStrategy outputStrategy;

    /**
     * @param v
     *            verbose or not
     * @param f
     *            freelist to visit
     */
    ChunkVisitor(boolean v, FreeList f, OutputStrategy o) {
        verbose = v;
        sTGlobalData = STGlobalData.getSTGlobalData();
        freeListToWalk = f;
        outputStrategy = o;
    }

    ChunkVisitor(FreeList f, OutputStrategy o) {
        this(false, f, o);
    }

    /**
     * @param chunk
     *            the chunk being visited.
     * @return true if we visited ok, false otherwise.
     */
    boolean visitChunk(long chunk) {
        if (verbose) {
            reportVisit(chunk);
        }

        // A zero chunk passes the check, so processChunk must cope with a zero address.
        if (isValidChunk(chunk)) {
            return processChunk(chunk);
        } else {
            return false;
        }
    }

    /**
     * reports that the chunk was visited
     */
    protected void reportVisit(long chunk) {

        outputStrategy.output("Visiting Chunk 0x"
                + DvUtils.rJustifyZ(Long.toHexString(chunk), 0) + " in "
                + freeListToWalk.getFreeListName());
    }

    private boolean isValidChunk(long chunk) {

        STGlobalData sTGlobalData = STGlobalData.getSTGlobalData();
        if (0 != chunk && (false == DvUtils.checkAddressInDump(new DvAddress(
                chunk), sTGlobalData.getCurrentAddressSpace()))) {
            // A non-zero address outside the dump is rejected with a diagnostic report of the
            // chunk and the real heap bounds.
            outputStrategy.output("0x" + Long.toHexString(chunk)
                    + " is not a valid address in the Dump");
            outputStrategy.output("The chain is broken");
            long realheapbase = sTGlobalData
                    .getAddressItemAsLong("real_heapbase");
            long realheaptop = sTGlobalData.getAddressItemAsLong("real_heaptop");
            // The heap bounds are treated as exclusive, so a chunk equal to real_heapbase or
            // real_heaptop is reported as outside; with base 0x1000 and top 0x2000, 0x1000 is
            // outside and 0x1800 inside.
            if ((realheapbase >= chunk) || (realheaptop <= chunk)) {
                outputStrategy.output("0x" + Long.toHexString(chunk)
                        + " is not with in the real heap ranges");
            } else {
                outputStrategy.output("BUT 0x" + Long.toHexString(chunk)
                        + " is within the real heap ranges");
            }

            outputStrategy.output("real_heaptop = 0x"
                    + Long.toHexString(realheaptop));
            outputStrategy.output("real_heapbase = 0x"
                    + Long.toHexString(realheapbase));

            // Trace exit 1 marks a rejected address, and exit 2 an accepted one.
            DvUtils.writetoTrace("Exit:1 DvStorageCommands.freelistCheckAddress");
            return false;
        }

        DvUtils.writetoTrace("Exit:2 DvStorageCommands.freelistCheckAddress");

        return true;
    }

    /**
     * @memo Do what ever you want to do to the chunks.
     */
    abstract boolean processChunk(long chunk);

}
