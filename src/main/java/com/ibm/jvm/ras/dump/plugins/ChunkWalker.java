package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.FreeList;

/**
 * @memo walks a freelist applying a visitor to every chunk when complete reports on
 *       the elements seen
 */
public class ChunkWalker {
    private FreeList freeListToWalk;

    /** true when the tail element has been seen */
    boolean lastElementSeen = false;

    STGlobalData sTGlobalData = STGlobalData.getSTGlobalData();

    /**
     * @param f
     *            the freelist to walk
     */
    ChunkWalker(FreeList f) {
        freeListToWalk = f;
    }

    /**
     * @param c
     *            the pluggable visitor being applied
     */
    void doWalk(ChunkVisitor c) {
        long freeTail = freeListToWalk.getFreeTail();
        long chunk = freeListToWalk.getFreeList();

        // The walk ends at a 0 next pointer or at the first chunk the visitor rejects. Reaching
        // the tail alone does not stop it.
        while (chunk != 0) {
            if (chunk == freeTail) {
                // Set before the visit, so the tail counts as seen even if its visit fails.
                lastElementSeen = true;
            }
            if (false == c.visitChunk(chunk)) {
                break;
            }
            // An unreadable next field reads as 0 and ends the walk.
            chunk = Chunk.getNext(chunk);
        }

    }

    boolean lastElementSeen() {
        return lastElementSeen;
    }

    long getFreeList() {
        return freeListToWalk.getFreeList();
    }

    long getFreeTail() {
        return freeListToWalk.getFreeTail();
    }

}
