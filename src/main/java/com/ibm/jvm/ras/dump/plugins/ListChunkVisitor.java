/*
 * Prints one line per free-list chunk, giving its start, end and size.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.FreeList;

public class ListChunkVisitor extends ChunkVisitor {
    ListChunkVisitor(FreeList l, OutputStrategy output) {
        this(false, l, output);
    }

    ListChunkVisitor(boolean v, FreeList l, OutputStrategy output) {
        super(v, l, output);
    }

    boolean processChunk(long addr) {
        // The header value is taken as the chunk size: address 0x1000 with header 0x20 prints end
        // 0x1020 and size 0x20 (32).
        long hdr = Chunk.getHeader(addr);

        outputStrategy.output("start @ 0x" + Long.toHexString(addr) + "  " + "end @ 0x"
                + Long.toHexString(addr + hdr) + "  " + "size = 0x" + Long.toHexString(hdr) + " (" + hdr + ")");
        // Always true, for every chunk.
        return true;
    }
}
