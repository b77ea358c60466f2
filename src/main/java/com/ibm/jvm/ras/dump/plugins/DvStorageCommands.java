package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.FreeList;

/**
 * Storage commands: the free list walkers and the STGlobal reports of the storage manager (heap
 * limits and counters, sub pools, cpus, gc helpers, mark stacks).
 */
public class DvStorageCommands extends CommandPlugin {

    private static String[] commandsSupported = new String[] {
        "DISPLAY,DIS,FREELIST,FL,listFreeList,Y,N",
        "DISPLAY,DIS,FLSUMMARY,FLS,summariseFreeList,Y,N",
        "DISPLAY,DIS,ITEMGROUP,IG,showItemGroup,Y,N",
        "DISPLAY,DIS,SUBPOOLS,SP,listSubPools,Y,N",
        "DISPLAY,DIS,CPU,CPU,showCpus,Y,N",
        "DISPLAY,DIS,GCHELPERS,GCH,showGcHelpers,Y,N",
        "DISPLAY,DIS,MARKSTACKS,MS,showMarkStacks,Y,N"
    };

    public String pluginName() {
        return "General plugin supporting storage commands";
    }

    public String[] getSyntax() {
        return commandsSupported;
    }

    public String[] guiPopupSyntax() {
        return null;
    }

    /** the output of the running command, flushed at its end */
    private OutputStrategy out;

    /**
     * @return the STGlobal data of the current dump, read afresh
     */
    private STGlobalData stGlobal(OutputStrategy o) {
        out = o;
        STGlobalData.reset();
        return STGlobalData.getSTGlobalData();
    }

    private void done() {
        out.flush();
        forcedEnd = true;
    }

    /**
     * @return the free list, or the pinned free list when the parameter is "pinned"
     */
    private FreeList freeList(OutputStrategy o) {
        stGlobal(o);
        return new FreeList("pinned".equalsIgnoreCase(paramString) ? FreeList.PINNEDFREELIST : FreeList.FREELIST);
    }

    /** dis fl [pinned]: each chunk on the free list */
    public void listFreeList() {
        FreeList fl = freeList(new BoundedBufferOutputStrategy(cpr));
        new ChunkWalker(fl).doWalk(new ListChunkVisitor(fl, out));
        done();
    }

    /** dis fls [pinned]: free space by chunk size over 10 segments and the 5 largest chunks */
    public void summariseFreeList() {
        FreeList fl = freeList(new BufferedOutputStrategy(cpr));
        SummariseChunkVisitor visitor = new SummariseChunkVisitor(fl, 10, 5, out);
        new ChunkWalker(fl).doWalk(visitor);
        visitor.report(fl);
        done();
    }

    /** dis ig [group]: the STGlobal items of a group, or the names of the groups */
    public void showItemGroup() {
        STGlobalData stg = stGlobal(new BufferedOutputStrategy(cpr));
        if (null == paramString || 0 == paramString.length()) {
            stg.listItemGroups(out);
        } else {
            out.output(paramString);
            IndentingOutputStrategy items = new IndentingOutputStrategy(out);
            items.setIndentationLevel(2);
            stg.showItemgroup(paramString, items);
        }
        done();
    }

    /** dis sp: the sub pools */
    public void listSubPools() {
        STGlobalData stg = stGlobal(new BufferedOutputStrategy(cpr));
        if (stg.subPoolsActive()) {
            for (int i = 0; i <= stg.getLastSubPoolIndex(); i++) {
                out.output(stg.getSubPool(i).toString());
            }
        } else {
            out.output(" Sub pools are not in use");
        }
        done();
    }

    /** dis cpu */
    public void showCpus() {
        stGlobal(new SimpleOutputStrategy(cpr)).getCpuDetails().report(out);
        done();
    }

    /** dis gch */
    public void showGcHelpers() {
        stGlobal(new SimpleOutputStrategy(cpr)).getGcHelperDetails().report(out);
        done();
    }

    /** dis ms */
    public void showMarkStacks() {
        stGlobal(new SimpleOutputStrategy(cpr)).getMarkStackDetails().report(out);
        done();
    }

    /**
     * @return where on the free list address lies, or null
     */
    public String whatIs(DvAddress address, String format, DvDump dump) {
        try {
            BufferedOutputStrategy buffer = new BufferedOutputStrategy(cpr);
            FreeList fl = freeList(buffer);
            WhatIsChunkVisitor visitor = new WhatIsChunkVisitor(fl, address, out);
            new ChunkWalker(fl).doWalk(visitor);
            return visitor.foundIt() ? buffer.bufferContents() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
