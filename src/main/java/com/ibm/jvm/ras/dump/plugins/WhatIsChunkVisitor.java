/*
 * Walks a free list looking for the chunk that contains a given address. On a match it prints the
 * free list name and a hint command for that chunk, records the find, and returns false from
 * processChunk; every other chunk returns true.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.FreeList;

public class WhatIsChunkVisitor extends ChunkVisitor {

	private long addrAsLong; 
	private boolean foundIt;
	
	WhatIsChunkVisitor( FreeList freeListToWalk, DvAddress address, OutputStrategy outputStrategy ){
		this( false, freeListToWalk, address, outputStrategy );
	}

	WhatIsChunkVisitor( boolean safeWalk,  FreeList freeListToWalk, DvAddress address, OutputStrategy outputStrategy )  {
	
		super( safeWalk, freeListToWalk, outputStrategy );
		addrAsLong = address.getAddressAsLong();
		foundIt = false;
	}
	
	boolean processChunk( long addr ) {
		long chunkSize = Chunk.getHeader( addr );
		// Both ends are inclusive: a 0x20 chunk at 0x1000 matches addresses 0x1000 through 0x1020.
		if (addr <= addrAsLong && (addr + chunkSize)>= addrAsLong) {
			outputStrategy.output("    \"0x"
					+ DvUtils.rJustifyZ(Long.toHexString(addrAsLong),0)
					+ "\" is within a chunk on "
					+ freeListToWalk.getFreeListName()
					);
			
			outputStrategy.output("     Hint: can use \"for 0x"
					+ DvUtils.rJustifyZ(Long.toHexString(addr),0)
					+ " as chunk\" "
					);
				
			foundIt=true;
			return false;
		}
		return true;
	}

	
	boolean foundIt() {
		return foundIt;
	}
	
}
