package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.STGlobalData;

/**
 * To simplify examination of the free lists -this class is created with an
 * int that represents the type of freelist required ( pinned or not).
 *
 */
public class FreeList
{
    /* Values for which list to process */
    public static final int FREELIST=1;
    public static final int PINNEDFREELIST=2;
    public static final int SUBPOOL=3;

    protected long freeList;
    protected long freeTail;
    protected String freeListName;

    /**
     * which must be FREELIST, PINNEDFREELIST or SUBPOOL, otherwise a RuntimeException is thrown.
     */
    public FreeList( int which )
    {
        STGlobalData stgd = STGlobalData.getSTGlobalData();

        if ( which == FreeList.FREELIST )
        {
            // A NullPointerException from the lookup is treated like a zero address. A zero then
            // falls back to the "pools" item.
            try {
                freeList = stgd.getAddressItemAsLong("freeList");
            } catch ( NullPointerException NPE ) {
                freeList=0;
            }
            if ( freeList == 0 ) {
                freeList = stgd.getAddressItemAsLong("pools");
            }
            // The tail lookup has no such guard.
            freeTail = stgd.getAddressItemAsLong("freeTail");
            freeListName = new String ("Free List");
        }
        else if ( which == FreeList.PINNEDFREELIST )
        {
            freeList = stgd.getAddressItemAsLong("pinnedFreeList");
            freeTail = stgd.getAddressItemAsLong("pinnedFreeTail");
            freeListName = new String ("Pinned Free List");
        }
        else if ( which == FreeList.SUBPOOL )
        {
            // nothing is looked up for the subpool
        }
        else {
            throw new RuntimeException("Wrong \"which\" parameter to construct Free List");
        }
    }
    public long getFreeList()
    {
        return freeList;
    }

    public long getFreeTail()
    {
        return freeTail;
    }

    public String getFreeListName()
    {
        return freeListName;
    }

}
