/*
 * Walks a free list, summing free bytes, counting chunks into equal-width size buckets, and
 * keeping the largest chunks seen. processChunk returns true for every chunk. report then prints
 * the total, the histogram from the largest non-empty bucket downward, and the kept chunks in
 * ascending size.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.FreeList;

import java.util.Vector;

public class SummariseChunkVisitor extends ChunkVisitor {

	//= instance data
	private int    noOfSegments;
	/**
	 * Bucket width: the span from real_heapbase to real_heaptop divided by noOfSegments. For
	 * example, a 0x1000000-byte span over 16 segments gives 0x100000.
	 */
	private float  segmentSize;
	private int    noOfLargeChunks;
	
	private Vector stats;
	/**
	 * Always holds noOfLargeChunks entries, seeded with zero-size placeholders so there is always
	 * a smallest entry to replace.
	 */
	private Vector largeChunks;
	
	/**
	 * Index of the smallest entry in largeChunks, recomputed after each replacement.
	 */
	private int positionOfSmallest;
	
	private long AmountOfHeapFree = 0;

	SummariseChunkVisitor( FreeList freeListToWalk, int noOfSegments, int noOfLargeChunks, OutputStrategy outputStrategy ){
		this( false, freeListToWalk, noOfSegments, noOfLargeChunks, outputStrategy );
	}

	SummariseChunkVisitor( boolean safeWalk, FreeList freeListToWalk, int noOfSegments, int
			noOfLargeChunks, OutputStrategy outputStrategy )  {
		super( safeWalk, freeListToWalk, outputStrategy );

		this.noOfSegments = noOfSegments;
		this.noOfLargeChunks = noOfLargeChunks;

		long mHBase    = sTGlobalData.getAddressItemAsLong("real_heapbase");
		long mHTop     = sTGlobalData.getAddressItemAsLong("real_heaptop");

		segmentSize = (mHTop - mHBase)/noOfSegments;
		stats = new Vector();
		// Each bucket starts as a zero count, autoboxed to Integer.
		for(int j=0;j<noOfSegments;j++) {stats.addElement(0);}
		largeChunks = new Vector();
		for(int j=0;j<noOfLargeChunks;j++) {largeChunks.addElement(new BigChunk( 0,0 ));}
		positionOfSmallest = findSmallestElement( largeChunks );
		AmountOfHeapFree=0;
	}

	/**
	 * A chunk replaces the smallest kept entry only when it is strictly larger, so on a tie the
	 * earlier chunk stays. For example, with kept sizes {0, 0x40}, a 0x20 chunk replaces the 0
	 * placeholder. The chunk is then counted in the first bucket whose upper bound exceeds its
	 * size; a chunk of noOfSegments*segmentSize or more is counted in no bucket.
	 */
	boolean processChunk( long addr ) {

		long chunkSize = Chunk.getHeader( addr );

		AmountOfHeapFree +=chunkSize;

		if (chunkSize > ( (BigChunk) largeChunks.elementAt(positionOfSmallest)).getSize()){
			// Removing and appending shifts positions, so the smallest index must be found again.
			largeChunks.remove(positionOfSmallest);
			largeChunks.addElement( new BigChunk( addr,chunkSize ));
			positionOfSmallest = findSmallestElement(largeChunks);
		}

		// segment n counts chunks smaller than (n+1)*segmentSize
		for (int segment=0; segment<noOfSegments; segment++){

			if (chunkSize < (segment+1)*segmentSize) {
				Integer I = (Integer)(stats.elementAt(segment));
				stats.setElementAt( new Integer( I.intValue() + 1), segment);
				break;
			}
		}

		return true;
	}

	void report( FreeList theFreeList ) {

		outputStrategy.output("AmountOfHeapFree 0x"+Long.toHexString(AmountOfHeapFree)+"  "+AmountOfHeapFree);
		outputStrategy.output("");
		outputStrategy.output("Start of freelist 0x" + Long.toHexString(theFreeList.getFreeList()));
		outputStrategy.output("Hint: can use \"for 0x"+Long.toHexString(theFreeList.getFreeList())+" as chunk\" " +
								"to show the first entry on the freelist");
		outputStrategy.output("");
		outputStrategy.output("Summary of the number of freelist chunk sizes over "+noOfSegments+" segments of " +
								"freelist");
		outputStrategy.output("The largest segments of the heap are not shown until the first non zero segment");
		outputStrategy.output("");
		outputStrategy.output("sizes of chunk :\n \t no of chunks");

		// Printing starts at the highest non-empty bucket, so empty buckets at the top are left
		// out but empty buckets below that are shown.
		boolean startPrinting = false;
		for (int segment = noOfSegments-1;segment>=0; segment--) {

			if ( 0 != ((Integer)stats.elementAt(segment)).intValue()) {startPrinting = true;}
			if (startPrinting) {

				// Each bucket is labelled by its upper bound in hex; e.g. segment 2 with
				// segmentSize 0x100 prints 0x300.
				outputStrategy.output("0x"+ Integer.toHexString(((Float)((float)((segment+1)*segmentSize))).intValue())+":\n"+" \t  "+(stats.elementAt(segment)));
			}

		}
		// Last label is the lower bound of segment 0, always 0.
		outputStrategy.output("0x"+Integer.toHexString(((Float)((float)0*segmentSize)).intValue())+":\n");
		outputStrategy.output("");
		outputStrategy.output("This the size of the "+largeChunks.size()+" largest chunks on the freelist");
		outputStrategy.output("");
		positionOfSmallest = findSmallestElement(largeChunks);
		outputStrategy.output("Start address of Chunk : Chunk size");
		// Each pass prints and then removes the smallest remaining entry, which gives ascending
		// size order. Leftover zero-size placeholders are skipped.
		while (largeChunks.size()>0) {


			if(0 < ((BigChunk)largeChunks.elementAt(positionOfSmallest)).getSize()){

				outputStrategy.output("0x"+Long.toHexString(((BigChunk)largeChunks.elementAt(positionOfSmallest)).getAddress())+
						"             : 0x"+Long.toHexString(((BigChunk)largeChunks.elementAt(positionOfSmallest)).getSize()));
			}

			largeChunks.remove(positionOfSmallest);
			positionOfSmallest = findSmallestElement(largeChunks);

		}
	}

	/**
	 * Returns the index of the first entry with the minimum size, or 0 for an empty list.
	 */
	private int findSmallestElement( Vector lC ) {
		int smallest = 0;
		long smallestSize = Long.MAX_VALUE;

		for(int j = 0; j < lC.size();j++){

			if(( (BigChunk) lC.elementAt(j)).getSize()<smallestSize){smallestSize = ( (BigChunk) lC.elementAt(j)).getSize();smallest=j;}

		}
		return smallest;
	}

	/**
	 * Address and size of one kept chunk; the size is stored in the field named header.
	 */
	public class BigChunk {

		long address,header;

		public BigChunk(long mCAddress, long mCTop_RAS){
			address = 0;
			header = 0;
			setAddress(mCAddress);
			setSize(mCTop_RAS);
		}


		public long getAddress(){
			return address;
		}
		public long getSize(){
			return header;
		}
		public void setAddress(long a){
			address = a;
		};
		public void setSize(long h){
			header = h;
		};
	}
}
