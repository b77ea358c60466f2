/*
 * Describes one subpool as a FreeList whose head is the first free chunk, together with its anchor
 * address, size and hit counters, and formats them in toString.
 */
package com.ibm.jvm.ras.dump.format;

/**
 * Each subpool contains information on a subpool
 */

public class SubPool extends FreeList {
    public static final int POOL_CT = 32;

    private int  poolNumber;
    private long poolAnchor;
    private int  subPoolSize;
    private int  poolHits;
    private int  smoothedPoolHits;

    public SubPool(int poolNumber, long poolAnchor, long first, int poolSize,
                   int poolHits, int smoothedPoolHits)
    {
        super(3);

        freeList = first;  /* Set the head of the free list */
        // The tail starts at zero; only the head comes from the caller.
        freeTail = 0L;     /* Set the tail of the free list */

        // A pool size of zero gives the name "TLH Subpool " in place of a numbered name.
        if(poolSize != 0)
        {
            // The pool number is right-justified to width 2 between the brackets, so the names of
            // pools 5 and 31 line up.
            freeListName = "Subpool [" + DvUtils.rJustify(Integer.toString(poolNumber),2) + "]";
        }
        else
        {
            freeListName = "TLH Subpool ";
        }
        this.poolNumber = poolNumber;
        this.poolAnchor = poolAnchor;
        this.subPoolSize = poolSize;
        this.poolHits  = poolHits;
        this.smoothedPoolHits  = smoothedPoolHits;
    }
    
    public int getPoolNumber() {
        return poolNumber;
    }
    
    public int getSubPoolSize() {
        return subPoolSize;
    }
    
    public int getPoolHits() {
        return poolHits;
    }

    public int getSmoothedPoolHits() {
        return smoothedPoolHits;
    }

    public long getPoolAnchor() {
        return poolAnchor;
    }

    public String toString()
    {
        // The anchor, head and tail are printed as hex after "0x", each passed through rJustifyZ
        // with width 0.
        return new String(freeListName +
                          " anchor @ 0x" + DvUtils.rJustifyZ(Long.toHexString(poolAnchor),0) +
                          " first chunk @ 0x" + DvUtils.rJustifyZ(Long.toHexString(freeList),0) +
                          " tail @ 0x" + DvUtils.rJustifyZ(Long.toHexString(freeTail),0) +
                          " subPoolSize " + subPoolSize +
                          " poolHits " + poolHits +
                          " smoothedPoolHits " + smoothedPoolHits);
    }
}
