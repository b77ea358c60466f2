/*
 * Builds compact in-memory indexes of a heap dump and shows them as a tree. The dump is read
 * several times, each time through the text or binary reader chosen by its first two bytes. phase1
 * packs each record's class and address gap into blocks of up to 64 in deltaBits and its reference
 * addresses into refsBits, and also writes a cached token stream to a file named after the dump
 * with .xml added. phase1test rereads the file to check that encoding, and phase2 rewrites every
 * reference as an object-index gap in finalRefsBits. firstPass and secondPass then build a sorted
 * address list and per-object reference records, from which the constructor builds idbits and
 * kidbits and hands the arrays to the tree model. Encoders and decoders share cache fields,
 * streams and offsets, so the calls must run in the constructor's order.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.findroots.explorer.BinaryHeapDumpListener;
import com.ibm.jvm.ras.findroots.explorer.BinaryHeapDumpReader;
import com.ibm.jvm.ras.findroots.explorer.ExplorerChildTreeModel;
import com.ibm.jvm.ras.findroots.explorer.Graph;
import com.ibm.jvm.ras.findroots.explorer.TextHeapDumpListener;
import com.ibm.jvm.ras.findroots.explorer.TextHeapDumpReader;
import com.ibm.jvm.ras.util.BitStream;
import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.LongArray;
import com.ibm.jvm.ras.util.MutableString;
import com.ibm.jvm.ras.util.NumberStream;
import com.ibm.jvm.ras.util.SortListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * Interactively explore a text or binary heap dump.
 */

public class Explorer
{
	JFrame frame;
	ExplorerChildTreeModel model;
	JTree tree;

	// sorted list of object addresses
	LongArray addresses = new LongArray();
	/**
	 * Per-object records written by secondPass: the reference count followed by the raw reference
	 * addresses; tmpIndex gives where each object's record starts.
	 */
	LongArray tmp = new LongArray();

	// offset into tmp and object type index for each object
	int[] tmpIndex, classIndex;

	/**
	 * Must be a power of two, because storeKids finds the start of each group with index & (bear -
	 * 1).
	 */
	int bear = 16;

	// offset into kidbits for each group of bear objects
	int[] kids;

	// compressed class index and address gap for each object
	BitStream idbits = new BitStream();

	// compressed child references for each object
	BitStream kidbits = new BitStream();

	// size statistics for the encoded references

	int numLeafs;
	int numSingletons;
	int numNibble;
	int numByte;
	int numShort;
	int numInt;
	int numLarge;

	/**
	 * The usage counters hold bits and are printed divided by 8.
	 */
	int usageNibble;
	int usageByte;
	int usageShort;
	int usageInt;
	int usageLarge;
	int usageLeafs;
	int usageSingletons;
	int usageOther;

	// scratch buffer for the resolved refs of one object
	int[] refIds = new int[1000];

	boolean once;
	ImageIcon icon;
	/**
	 * Set by getFileType; every pass uses it to choose the text or the binary reader.
	 */
	boolean textFile;

	String filename;
	/**
	 * False when any second argument is given, whatever its value; every use of the frame and the
	 * monitors is guarded by it.
	 */
	boolean gui = true;
	int switches;
	/**
	 * When true, the constructor rereads the dump to verify the phase 1 structures before phase2
	 * replaces them.
	 */
	boolean test = true;
	boolean dbg;

	/**
	 * Shared progress monitor; getRefIndex updates it whenever it is non-null.
	 */
	ProgressMonitor monitor = null;

	/**
	 * Token stream written only while phase1 runs and closed right after it.
	 */
	DataOutputStream dos;

	public static void main(String argv[]) throws Exception
	{
		new Explorer(argv);
	}

	Explorer(String argv[]) throws Exception
	{
		int i;

		// With no argument the usage is printed and the JVM exits with status 1.
		if (argv.length < 1) {
			System.err.println("Usage: java com.ibm.jvm.ras.findroots.Explorer <filename>");
			System.exit(1);
		}

		if (argv.length > 1) gui = false;

		filename = argv[0];

		// The output file is opened before any pass because phase1 writes to it as it reads
		// records.
		dos = new java.io.DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename + ".xml")));

		// The file type must be known before any pass. The window is built before phase1 so the
		// progress monitors have a parent frame.
		getFileType();
		if (gui) createUI();

		phase1();

		dos.close();

		dbg = false;

		// Must run before phase2, which swaps refsBits and refsOffset for the index-based encoding
		// that checkRefs cannot read.
		if (test) phase1test();

		phase2();

		// A second model is built from here on. firstPass collects every address, the sort orders
		// them, and secondPass depends on that order because each record's slot is its position in
		// the sorted list.
		firstPass();
		if (gui) {
			monitor = new ProgressMonitor(frame, "Initializing", "Sorting addresses", 0, 100);
			monitor.setMillisToDecideToPopup(0);
			addresses.sort(monitor);
			monitor.close();
		} else {
			addresses.sort();
		}
		secondPass();

		// These locals shadow the fields of the same names, so this encoding keeps its own caches
		// and its own baseIndex array and leaves the phase1 state untouched.
		final int BLOCK_BITS = 6;
		final int BLOCK_SIZE = 1 << BLOCK_BITS;

		final int classCacheBits = 4;
		final int classCacheSize = 1 << classCacheBits;

		final int gapCacheBits = 3;
		final int gapCacheSize = 1 << gapCacheBits;

		// One start offset per 64 objects plus one; for 130 objects that is 130 / 64 + 1 = 3
		// entries.
		int[] baseIndex = new int[addresses.size() / BLOCK_SIZE + 1];

		int[] classCache = new int[classCacheSize];
		int classCacheIndex = 0;

		long[] gapCache = new long[gapCacheSize];
		int gapCacheIndex = 0;

		// Every slot starts at -1 to mark it unused.
		for (i = 0; i < classCacheSize; i++) {
			classCache[i] = -1;
		}

		for (i = 0; i < gapCacheSize; i++) {
			gapCache[i] = -1;
		}

		long lastAddress = 0;

		if (gui) {
			monitor = new ProgressMonitor(frame, "Initializing", "Compressing id info", 0, addresses.size());
			monitor.setMillisToDecideToPopup(0);
		}

		// Progress is updated once every 65536 objects.
		for (i = 0; i < addresses.size(); i++) {
			if ((i & 65535) == 0 && gui) monitor.setProgress(i);

			long thisAddress = addresses.get(i);

			// An object that is not first in its 64-object block is written relative to the
			// previous one. A class among the last 16 inserted costs 1 + 4 bits; otherwise it
			// costs 2 + 16 or 2 + 32 bits. A gap in 8-byte units costs 1 + 3 bits from the cache
			// or 3 + 8, 16 or 32 bits. A gap of 2^32 units or more stores the absolute address in
			// two 32-bit halves instead.
			if ((i & (BLOCK_SIZE - 1)) != 0) {	
				int j;
				boolean found = false;

				for (j = 0; j < classCacheSize; j++) {
					if (classIndex[i] == classCache[j]) {
						idbits.writeIntBits(1, 1);
						idbits.writeIntBits(j, classCacheBits);
						found = true;
						break;
					}
				}
				if (!found) {
					if (classIndex[i] < 65536) {
						idbits.writeIntBits(1, 2);
						idbits.writeIntBits(classIndex[i], 16);
					} else {
						idbits.writeIntBits(0, 2);
						idbits.writeIntBits(classIndex[i], 32);
					}
					classCache[classCacheIndex++] = classIndex[i];
					if (classCacheIndex == classCacheSize) classCacheIndex = 0;
					
				}

				// The addresses are sorted by now, so the gap is not negative; 0x1040 after 0x1000
				// gives (0x40 >> 3) = 8.
				long gap = (thisAddress - lastAddress) >> 3;
				found = false;
				if (gap < 0x100000000l) {
					for (j = 0; j < gapCacheSize; j++) {
						if (gap == gapCache[j]) {
							idbits.writeIntBits(1, 1);
							idbits.writeIntBits(j, gapCacheBits);
							found = true;
							break;
						}
					}
				}
				if (!found) {
					if (gap < 256) {
						idbits.writeIntBits(0, 3);
						idbits.writeIntBits((int)gap, 8);
					} else if (gap < 65536) {
						idbits.writeIntBits(1, 3);
						idbits.writeIntBits((int)gap, 16);
					} else if (gap < 0x100000000l) {
						idbits.writeIntBits(2, 3);
						idbits.writeIntBits((int)gap, 32);
					} else {
						idbits.writeIntBits(3, 3);
						idbits.writeIntBits((int)(thisAddress >> 32), 32);
						idbits.writeIntBits((int)thisAddress, 32);
					}
					if (gap < 0x100000000l) {
						gapCache[gapCacheIndex++] = gap;
						if (gapCacheIndex == gapCacheSize) gapCacheIndex = 0;
					}
				}
			} else {
				// Every 64th object opens a block. The stream moves on with nextWord(true), except
				// for the first block, and the caches are emptied so the block does not depend on
				// those before it. The block's start offset is then kept, and the class and the
				// full address are written with the same codes a cache miss uses.
				if (i != 0) idbits.nextWord(true);
				for (int j = 0; j < classCacheSize; j++) classCache[j] = -1;
				for (int j = 0; j < gapCacheSize; j++) gapCache[j] = -1;
				classCacheIndex = 0;
				gapCacheIndex = 0;

				baseIndex[i / BLOCK_SIZE] = idbits.getOffset();
				if (classIndex[i] < 65536) {
					idbits.writeIntBits(1, 2);
					idbits.writeIntBits(classIndex[i], 16);
				} else {
					idbits.writeIntBits(0, 2);
					idbits.writeIntBits(classIndex[i], 32);
				}
				// Only the class is cached here; the gap cache stays empty because the block's
				// first address is stored whole.
				classCache[classCacheIndex++] = classIndex[i];

				idbits.writeIntBits(3, 3);
				idbits.writeIntBits((int)(thisAddress >> 32), 32);
				idbits.writeIntBits((int)thisAddress, 32);
			}

			lastAddress = thisAddress;
		}

		if (gui) monitor.close();

		if (gui) {
			monitor = new ProgressMonitor(frame, "Initializing", "Creating child graph", 0, addresses.size());
			monitor.setMillisToDecideToPopup(0);
		}

		// Reset because phase2 already added to these counters; usageLeafs, usageSingletons and
		// usageOther keep their phase2 totals.
		numLeafs = numSingletons = numNibble = numByte = numShort = numInt = numLarge = 0;
		usageNibble = usageByte = usageShort = usageInt = usageLarge = 0;
		// Indexes must be visited in order, because kidbits is written sequentially and every 16th
		// index opens a group.
		for (i = 0; i < addresses.size(); i++) {
			if ((i & 65535) == 0 && gui) monitor.setProgress(i);
			storeKids(i);
		}
		if (gui) monitor.close();

		System.out.println("total classes = " + ObjectType.totalClasses);
		System.out.println("total prim arrays = " + ObjectType.totalPrimArrays);
		System.out.println("total prim array cache hits = " + ObjectType.totalPrimArrayCacheHits);
		System.out.println("total object arrays = " + ObjectType.totalObjectArrays);
		System.out.println("total object array cache hits = " + ObjectType.totalObjectArrayCacheHits);

		System.out.println("bits size = " + idbits.memoryUsage());
		System.out.println("kids bits size = " + kidbits.memoryUsage());

		System.out.println("numLeafs = " + numLeafs);
		System.out.println("numSingletons = " + numSingletons);
		System.out.println("numNibble = " + numNibble);
		System.out.println("numByte = " + numByte);
		System.out.println("numShort = " + numShort);
		System.out.println("numInt = " + numInt);
		System.out.println("numLarge = " + numLarge);
		System.out.println("usageNibble = " + usageNibble / 8);
		System.out.println("usageByte = " + usageByte / 8);
		System.out.println("usageShort = " + usageShort / 8);
		System.out.println("usageInt = " + usageInt / 8);
		System.out.println("usageLarge = " + usageLarge/ 8);

		// The window's tree shows the heap: each object with the objects it refers to below it.
		if (gui) {
			// typeNames[i] is the printed form of type i, so each object's classIndex entry maps
			// directly to a name.
			String[] typeNames = new String[ObjectType.classes.size()];
			for (i = 0; i < typeNames.length; i++) typeNames[i] = ObjectType.get(i).toString();
			model.graph().set(addresses, tmp, tmpIndex, classIndex, typeNames);
			// graphChanged runs on the Swing event thread after set has handed the arrays to the
			// graph on this thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					model.graphChanged();
				}
			});
		}

		// Dropped once storeKids, its last user, is done; the graph keeps its own reference.
		addresses = null;
	}

	/**
	 * A dump whose first two bytes are "//" or "0x" is read as text; anything else, including an
	 * empty or one-byte file, is read as binary. Any failure becomes an Error, which ends the
	 * constructor.
	 */
	void getFileType()
	{
		try {
			FileInputStream fis = new FileInputStream(filename);
			try {
				int c1 = fis.read();
				int c2 = fis.read();

				if (c1 == '/' && c2 == '/' || c1 == '0' && c2 == 'x') textFile = true;
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			throw new Error("Unexpected exception: " + e);
		}
	}

	/**
	 * Each phase1 block holds 1 to 64 records, so its count minus one fits in a 6-bit header. An
	 * object's index is its block number shifted left by 6 plus its position, e.g. block 3,
	 * position 10 gives 202.
	 */
	static final int BLOCK_BITS = 6, BLOCK_SIZE = 1 << BLOCK_BITS, BLOCK_MASK = BLOCK_SIZE - 1;

	/**
	 * Parallel lists with one entry per block: its first address, its block number in file order,
	 * and its start offsets in deltaBits and refsBits. phase1 sorts all four by first address, and
	 * baseIndex keeps the file-order number that object indexes are built from.
	 */
	LongArray baseAddress = new LongArray();
	IntegerArray baseIndex = new IntegerArray();
	IntegerArray deltaOffset = new IntegerArray();
	IntegerArray refsOffset = new IntegerArray();

	BitStream deltaBits = new BitStream();
	BitStream refsBits = new BitStream();

	/**
	 * lastAddress is the previous record's address in the current block and the base for the next
	 * gap. blockOffset counts the records in the current block, and blockIndex counts the blocks
	 * already flushed.
	 */
	long lastAddress;
	int blockOffset;
	int blockIndex;
	/**
	 * Encoder and decoder for reference lists. It is pointed at a bit stream before each use, so
	 * only one list is handled at a time.
	 */
	NumberStream refStream = new NumberStream(false);

	/**
	 * Closes the current block by writing its record count minus one into the 6 header bits that
	 * initBlock reserved, at the offset stored for blockIndex. That lookup holds only until
	 * phase1's sort reorders deltaOffset. Both streams then get nextWord(true) before the next
	 * block records its offsets.
	 */
	void flushBlock()
	{
		Assert(lastAddress != 0);
		Assert(blockOffset <= 64);
		Assert(blockOffset > 0);
		deltaBits.writeIntBits(blockOffset - 1, 6, deltaOffset.get(blockIndex), 0);
		if (dbg) System.out.println("flush block count " + blockOffset);
		deltaBits.nextWord(true);
		refsBits.nextWord(true);
		blockOffset = 0;
		blockIndex++;
	}

	/**
	 * Sum of the reference counts of every record passed to phase1Output; phase2 asserts that
	 * getRefIndex handled exactly this many.
	 */
	int totalRefs;

	/**
	 * Sixteen class slots addressed by 4 bits, refilled round robin, so the oldest insert is
	 * replaced rather than the least used.
	 */
	static final int classCacheBits = 4, classCacheSize = 1 << classCacheBits;

	// cache of most recently used classes
	int[] classCache = new int[classCacheSize];
	int classCacheIndex = 0;

	/**
	 * Eight gap slots addressed by 3 bits, refilled round robin in the same way.
	 */
	static final int gapCacheBits = 3, gapCacheSize = 1 << gapCacheBits;

	// cache of most recently used address gaps
	long[] gapCache = new long[gapCacheSize];
	int gapCacheIndex = 0;

	/**
	 * Empties both caches and rewinds their insert positions. The encoder calls it at each block
	 * start and addressToIndexes calls it before decoding a block, so both see the same cache
	 * contents at every record.
	 */
	void initCaches()
	{
		int j;

		for (j = 0; j < classCacheSize; j++) {
			classCache[j] = -1;
		}

		for (j = 0; j < gapCacheSize; j++) {
			gapCache[j] = -1;
		}

		classCacheIndex = 0;
		gapCacheIndex = 0;
	}

	/**
	 * Addresses are asserted to be 8-byte aligned, so gaps are stored shifted right by 3 and
	 * shifted back when read.
	 */
	static final int alwaysZeroBits = 3;

	/**
	 * While positive, each phase1Output call turns dbg on and counts down by one.
	 */
	int dbgCount;

	/**
	 * Opens a block at the given address. It records the four per-block entries and reserves 6
	 * header bits for the count. Taking the block's own address as the previous one makes its
	 * first gap 0.
	 */
	void initBlock(long last)
	{
		initCaches();

		baseAddress.add(last);
		baseIndex.add(blockIndex);
		deltaOffset.add(deltaBits.getOffset());
		refsOffset.add(refsBits.getOffset());
		deltaBits.writeIntBits(0, BLOCK_BITS);
		blockOffset = 0;
		lastAddress = last;
	}

	int dummyCount;

	/**
	 * Appends one record to the current block: its type index (thisOffset) and address gap go to
	 * deltaBits, then its reference count and addresses go to refsBits. The refStream parameter is
	 * the reader's stream and is read to its end here, so a later reader must rewind it;
	 * this.refStream is the encoder over refsBits.
	 */
	void phase1Output(long thisAddress, int thisOffset, NumberStream refStream)
	{
		int r, thisCount, j;

		if (dbgCount > 0) {
			dbg = true;
			dbgCount--;
		}

		if (dbg) System.out.println("output address " + hex(thisAddress));

		Assert((thisAddress & 7l) == 0l);

		// A new block starts when the current one holds 64 records or when the address falls below
		// the previous one, since addresses must rise within a block. Only the falls count as
		// switches, and just the first nine are printed.
		if (thisAddress < lastAddress && lastAddress != 0 || blockOffset == 64) {
			if (dbg) System.out.println("flush block");
			if (blockOffset != 64) {
				switches++;
				if (switches < 10) {
					System.out.println("switch from address " + hex(lastAddress) + " to " + hex(thisAddress));
				}
			}
			flushBlock();
		}

		boolean found;

		// blockOffset is 0 both for the very first record and right after a flush.
		if (blockOffset == 0) {
			if (dbg) System.out.println("init block");
			initBlock(thisAddress);
		}

		// see if this class is in the cache

		found = false;
		// A hit is a 1 bit and the slot number. A miss is the two-bit code 1 with 16 bits or the
		// code 0 with 32 bits, which addressToIndexes reads as a 0 flag followed by a size bit.
		for (j = 0; j < classCacheSize; j++) {
			if (thisOffset == classCache[j]) {
				deltaBits.writeIntBits(1, 1);
				deltaBits.writeIntBits(j, classCacheBits);
				found = true;
				break;
			}
		}

		if (!found) {
			if (thisOffset < 65536) {
				deltaBits.writeIntBits(1, 2);
				deltaBits.writeIntBits(thisOffset, 16);
			} else {
				deltaBits.writeIntBits(0, 2);
				deltaBits.writeIntBits(thisOffset, 32);
			}
			classCache[classCacheIndex++] = thisOffset;
			if (classCacheIndex == classCacheSize) classCacheIndex = 0;
		}

		// see if this gap is in the cache

		long gap = (thisAddress - lastAddress) >> alwaysZeroBits;
		found = false;
		// A gap of 2^32 units or more is never looked up or cached, so it is always written in the
		// 64-bit form.
		if (gap < 0x100000000l) {
			for (j = 0; j < gapCacheSize; j++) {
				if (gap == gapCache[j]) {
					deltaBits.writeIntBits(1, 1);
					deltaBits.writeIntBits(j, gapCacheBits);
					if (dbg) System.out.println("found gap cache at " + j);
					found = true;
					break;
				}
			}
		}

		// nope it is not, output it

		if (!found) {
			// A miss uses a 3-bit code, a 0 flag plus a size of 0 to 3, for 8, 16, 32 or 64 bits.
			// A gap of 300 units takes code 1 and 16 bits, 19 bits in all.
			if (gap < 256) {
				deltaBits.writeIntBits(0, 3);
				deltaBits.writeIntBits((int)gap, 8);
				if (dbg) System.out.println("ouput 8 bit gap " + hex(gap));
			} else if (gap < 65536) {
				deltaBits.writeIntBits(1, 3);
				deltaBits.writeIntBits((int)gap, 16);
				if (dbg) System.out.println("ouput 16 bit gap " + hex(gap));
			} else if (gap < 0x100000000l) {
				deltaBits.writeIntBits(2, 3);
				deltaBits.writeIntBits((int)gap, 32);
				if (dbg) System.out.println("ouput 32 bit gap " + hex(gap));
			} else {
				deltaBits.writeIntBits(3, 3);
				deltaBits.writeLongBits(gap, 64);
				if (dbg) System.out.println("ouput 64 bit gap " + hex(gap));
			}
			if (gap < 0x100000000l) {
				gapCache[gapCacheIndex++] = gap;
				if (gapCacheIndex == gapCacheSize) gapCacheIndex = 0;
			}
		}

		lastAddress = thisAddress;

		// A null stream, as passed for primitive arrays, is stored as zero references.
		thisCount = refStream == null ? 0 : refStream.elementCount();

		putNumRefs(thisCount, refsBits);

		// The encoder is pointed at refsBits for every record and flushed after the last
		// reference, before the next record's count is written.
		this.refStream.setBitStream(refsBits);

		totalRefs += thisCount;

		for (r = 0; r < thisCount; r++) {
			Assert(refStream.hasMore());
			long ref = refStream.readLong();
			this.refStream.writeLong(ref);
		}

		this.refStream.flush();

		blockOffset++;
	}

	/**
	 * Counts blocks scanned without a match before a later block matched, summed over all
	 * addressToIndexes calls.
	 */
	int totalFailures;
	/**
	 * Sorted position of the block in which addressToIndexes last found an address; checkRefs
	 * reads the reference lists of that block.
	 */
	int lastIndex;
	BitStream realRefsBits = new BitStream();
	/**
	 * Index-based reference encoding built by phase2, which then makes it refsBits.
	 */
	BitStream finalRefsBits = new BitStream();
	int doneRefs = 0;

	/**
	 * Code 3 followed by NULL_GAP and a count means the previous gap repeats that many more times.
	 * Code 3 with 0x7fffffff, the value of UNKNOWN_GAP, marks a reference that could not be
	 * resolved. NULL_GAP also serves as lastGap's value when no gap has been written yet.
	 */
	static final int NULL_GAP = 0x80000000;
	static final int UNKNOWN_GAP = 0x7fffffff;
	int lastGap = NULL_GAP;
	int gapCount;

	/**
	 * A single reference whose index gap lies strictly between -8 and 8 is stored in 4 bits;
	 * counts below 8 use a 3-bit length.
	 */
	static final int singletonBits = 4;
	static final int maxSingletonGap = 1 << (singletonBits - 1);

	static final int arrayLengthBits = 3;
	static final int maxArrayLength = 1 << arrayLengthBits;

	/**
	 * A single 1 bit marks an object with no resolvable reference; every other form starts with a
	 * 0 bit.
	 */
	void writeLeaf()
	{
		finalRefsBits.writeIntBits(1, 1);
		numLeafs++;
		usageLeafs += 1;
	}

	/**
	 * Reads the next raw reference from refStream, which must already be positioned in refsBits,
	 * and turns it into an object index. The cast to int keeps the low half, the index, and drops
	 * the type index, while -1 stays -1. Progress is reported every 4096 references.
	 */
	int getRefIndex()
	{
		long ref = refStream.readLong();

		int index = (int)addressToIndexes(ref);

		doneRefs++;
		if ((doneRefs & 4095) == 0 && monitor != null) monitor.setProgress(doneRefs);

		if (index == -1) {
			System.out.println("could not resolve ref 0x" + hex(ref));
		}

		return index;
	}

	/**
	 * Writes any pending run as code 3, NULL_GAP and the run length, 66 bits, and clears it.
	 * Callers flush before any entry coded differently, so a run never spans one.
	 */
	void flushGap()
	{
		if (gapCount != 0) {
			finalRefsBits.writeIntBits(3, 2);
			finalRefsBits.writeIntBits(NULL_GAP, 32);
			finalRefsBits.writeIntBits(gapCount, 32);
			gapCount = 0;
			usageOther += 66;
		}
	}

	/**
	 * Stores one reference as its index minus the owning object's index. A gap equal to the
	 * previous one only lengthens the pending run. Otherwise the run is flushed and the gap is
	 * written with a 2-bit size code and 4, 12, 24 or 32 signed bits. The limits 8, 2048 and 2^23
	 * keep the magnitude inside each width, e.g. -100 takes code 1 and 12 bits.
	 */
	void writeGap(int gap)
	{
		// Example: from index 5, references to 10, 11, 11 and 11 give gaps 5, 6, 6 and 6. That is
		// two 4-bit entries, then a run of 2 written by the closing flushGap.
		if (gap == lastGap) {
			gapCount++;
			return;
		}

		flushGap();

		int absGap = abs(gap);

		if (absGap < 8) {
			finalRefsBits.writeIntBits(0, 2);
			finalRefsBits.writeIntBits(gap, 4);
			numNibble++;
			usageNibble += 2 + 4;
		} else if (absGap < 2048) {
			finalRefsBits.writeIntBits(1, 2);
			finalRefsBits.writeIntBits(gap, 12);
			numByte++;
			usageByte += 2 + 12;
		} else if (absGap < 8388608) {
			finalRefsBits.writeIntBits(2, 2);
			finalRefsBits.writeIntBits(gap, 24);
			numShort++;
			usageShort += 2 + 24;
		} else {
			finalRefsBits.writeIntBits(3, 2);
			finalRefsBits.writeIntBits(gap, 32);
			numInt++;
			usageInt += 2 + 32;
		}
		lastGap = gap;
	}

	private int abs(int i) { return i < 0 ? -i : i; }
	private long abs(long i) { return i < 0 ? -i : i; }

	/**
	 * Re-encodes one object's reference list from refsBits into finalRefsBits as index gaps. The
	 * forms are: 1 for a leaf; 0 1 and a 4-bit gap for one close reference; otherwise 0 0, then 1
	 * and a 3-bit count or 0 and a 32-bit count, then one writeGap entry per reference. The caller
	 * must position refsBits at this object's list, since lists are read back to back in record
	 * order.
	 */
	void storeRealKids(int index)
	{
		int i;
		int thisCount;

		// Resetting lastGap here and ending each list with flushGap keeps runs from carrying from
		// one object into the next.
		lastGap = NULL_GAP;

		thisCount = getNumRefs(refsBits);

		refStream.setBitStream(refsBits);

		if (thisCount == 0) {
			writeLeaf();
			return;
		}

		if (thisCount == 1) {
			int refIndex = getRefIndex();
			// An unresolved single reference is encoded as a leaf, with no child.
			if (refIndex == -1) {
				writeLeaf();
				return;
			}

			finalRefsBits.writeIntBits(0, 1);
			int gap = refIndex - index;

			if (abs(gap) < maxSingletonGap) {
				finalRefsBits.writeIntBits(1, 1);
				finalRefsBits.writeIntBits(gap, singletonBits);
				numSingletons++;
				usageSingletons += 2 + singletonBits;
				return;
			}

			// A distant single reference falls back to the list form with a count of 1.
			finalRefsBits.writeIntBits(0, 1);
			finalRefsBits.writeIntBits(1, 1);
			finalRefsBits.writeIntBits(1, arrayLengthBits);
			usageOther += 3 + arrayLengthBits;
			writeGap(gap);
			return;
		}

		finalRefsBits.writeIntBits(0, 2);

		if (thisCount < maxArrayLength) {
			finalRefsBits.writeIntBits(1, 1);
			finalRefsBits.writeIntBits(thisCount, arrayLengthBits);
			usageOther += 3 + arrayLengthBits;
		} else {	
			finalRefsBits.writeIntBits(0, 1);
			finalRefsBits.writeIntBits(thisCount, 32);
			usageOther += 3 + 32;
		}

		for (i = 0; i < thisCount; i++) {
			int refIndex = getRefIndex();
			// An unresolved reference in a list keeps its place as code 3 with 0x7fffffff. The
			// previous gap is then forgotten, so the next gap is written in full.
			if (refIndex == -1) {
				flushGap();
				finalRefsBits.writeIntBits(3, 2);
				finalRefsBits.writeIntBits(0x7fffffff, 32);
				usageOther += 3 + 32;
				lastGap = NULL_GAP;
			} else {
				writeGap(refIndex - index);
			}
		}

		flushGap();
	}

	/**
	 * Reads the whole dump, appending each record's address to addresses unsorted and registering
	 * its type with ObjectType. It also counts the times an address is lower than the one before
	 * it; the constructor sorts addresses afterwards.
	 */
	void firstPass()
	{
		ProgressMonitor monitor = null;

		switches = 0;
		
		if (gui) {
			monitor = new ProgressMonitor(frame, "Initializing", "Doing first pass of file", 0, 100);
			monitor.setMillisToDecideToPopup(0);
		}

		if (textFile) {
			new TextHeapDumpReader(new TextHeapDumpListener() {
				long last;
	
				public void instanceDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					addresses.add(address);
					if (address < last) switches++;
					last = address;
				}
	
				public void classDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					addresses.add(address);
					ObjectType.add(className);
					if (address < last) switches++;
					last = address;
				}
	
				public void objectArrayDump(long address, MutableString className, NumberStream refStream, int length, int streamSize)
				{
					addresses.add(address);
					ObjectType.add(className, length);
					if (address < last) switches++;
					last = address;
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length)
				{
					addresses.add(address);
					ObjectType.add(arrayType, length);
					if (address < last) switches++;
					last = address;
				}
			}, filename, monitor);
		} else {
			new BinaryHeapDumpReader(new BinaryHeapDumpListener() {
				long last;
	
				public void objectDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					addresses.add(address);
					if (address < last) switches++;
					last = address;
				}
	
				public void classDump(long address, long superAddress, String className, int instanceSize, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					addresses.add(address);
					ObjectType.add(address, superAddress, className, instanceSize);
					if (address < last) switches++;
					last = address;
				}
	
				public void objectArrayDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int length)
				{
					addresses.add(address);
					ObjectType.add(classAddress, length);
					if (address < last) switches++;
					last = address;
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length, int sharedId, int cgcData)
				{
					addresses.add(address);
					ObjectType.add(arrayType, length);
					if (address < last) switches++;
					last = address;
				}
			}, filename, monitor);
		}

		if (gui) monitor.close();

		System.out.println("switches = " + switches + " classes = " + ObjectType.totalClasses);
	}

	/**
	 * Reads the dump again. For each record it stores the type index in classIndex, appends the
	 * reference count and reference addresses to tmp, and records where that starts in tmpIndex.
	 * Both arrays are indexed by the record's position in the sorted addresses found with indexOf,
	 * so firstPass and the sort must come first.
	 */
	void secondPass()
	{
		ProgressMonitor monitor = null;
		
		if (gui) {
			monitor = new ProgressMonitor(frame, "Initializing", "Doing second pass of file", 0, 100);
			monitor.setMillisToDecideToPopup(0);
		}

		classIndex = new int[addresses.size()];
		// One slot per group of bear objects, plus one for a partial group.
		kids = new int[addresses.size() / bear + 1];
		tmpIndex = new int[addresses.size() + 1];

		if (textFile) {
			new TextHeapDumpReader(new TextHeapDumpListener() {
				void addRefs(long address, NumberStream refStream, int thisCount)
				{
					int i;
	
					tmpIndex[addresses.indexOf(address)] = tmp.size();
					tmp.add(thisCount);
					for (i = 0; i < thisCount; i++) tmp.add(refStream.readLong());
				}
	
				public void instanceDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(className, false).index;
					addRefs(address, refStream, thisCount);
				}
	
				public void classDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(className, true).index;
					addRefs(address, refStream, thisCount);
				}
	
				public void objectArrayDump(long address, MutableString className, NumberStream refStream, int length, int streamSize)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(className, length).index;
					addRefs(address, refStream, length);
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(arrayType, length).index;
					// Primitive arrays get a zero count, so storeKids finds a record for every
					// object.
					addRefs(address, null, 0);
				}
			}, filename, monitor);
		} else {
			new BinaryHeapDumpReader(new BinaryHeapDumpListener() {
				void addRefs(long address, NumberStream refStream, int thisCount)
				{
					int i;
	
					tmpIndex[addresses.indexOf(address)] = tmp.size();
					tmp.add(thisCount);
					for (i = 0; i < thisCount; i++) tmp.add(refStream.readLong());
				}
	
				public void objectDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(classAddress, false).index;
					addRefs(address, refStream, thisCount);
				}
	
				public void classDump(long address, long superAddress, String className, int instanceSize, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(address, true).index;
					addRefs(address, refStream, thisCount);
				}
	
				public void objectArrayDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int length)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(classAddress, length).index;
					addRefs(address, refStream, length);
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length, int sharedId, int cgcData)
				{
					classIndex[addresses.indexOf(address)] = ObjectType.get(arrayType, length).index;
					addRefs(address, null, 0);
				}
			}, filename, monitor);
		}

		if (gui) monitor.close();
	}

	// build the ui

	void createUI()
	{
		// Builds the window: a Find id field above a scrolling tree whose model wraps an empty
		// Graph, which the constructor fills later, plus a Help menu. Closing the window exits the
		// JVM.
		frame = new JFrame("Explorer");
		// The icon is loaded as a resource next to this class, whose Class object is cached in
		// explorerClass.
		icon = new ImageIcon((explorerClass == null ? (explorerClass = loadClass("com.ibm.jvm.ras.findroots.Explorer")) : explorerClass).getResource("compass.gif"));
		Graph g = new Graph();
		model = new ExplorerChildTreeModel(g);
		// The font is put into UIManager before the JTree exists, because a Swing component takes
		// its defaults when its UI is installed at construction.
		UIManager.put("Tree.font",  new Font("Courier",  Font.PLAIN,  12));
		tree = new JTree();
		tree.setModel(model);
		JScrollPane scroller = new JScrollPane(tree);
		Box eastBox = Box.createVerticalBox();
		JPanel listPanel = new JPanel();

		listPanel.setMaximumSize(new Dimension(1000, 20));
		final JTextField textF = new JTextField(20);

		// Find id accepts a hex address with an optional 0x prefix. Integer.parseInt rejects
		// values above 7fffffff; an id it cannot parse is reported and the search ends.
		textF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				JTextField f = (JTextField)event.getSource();
				Object[] path;
				String addr = event.getActionCommand();
				int full = 0;

				if (addr.startsWith("0x") || addr.startsWith("0X")) {
					addr = addr.substring(2);
				}
				try {
					full = Integer.parseInt(addr, 16);
				} catch (Exception e) {
					System.out.println("not a hex id: " + addr);
					return;
				}
				// The returned array becomes a TreePath, so it must run from the tree root down to
				// the object's node; null means no path was found, and the field is cleared.
				path = model.getPath(full, new Stack());

				if (path == null) {
					System.out.println("could not find path to " + addr);

					f.setText("");
					return;
				}
		
				final TreePath tp = new TreePath(path);

				// Refresh queues itself on the Swing event thread from its constructor, so
				// expanding, scrolling and selecting happen after this listener returns.
				class Refresh implements Runnable {
					JTree tree;
					TreePath path;

					Refresh(JTree tree, TreePath tp)
					{
						this.tree = tree;
						this.path = tp;
						SwingUtilities.invokeLater(this);
					}
					public void run()
					{
						tree.makeVisible(path);
						tree.scrollPathToVisible(path);
						tree.setSelectionPath(path);
					}
				}

				new Refresh(tree, tp);

				f.setText("");
			}
		});

		listPanel.add(new JLabel("Find id:"));
		listPanel.add(textF);
		eastBox.add(listPanel);
		eastBox.add(scroller);

		JMenuBar menuBar = new JMenuBar();;
		JMenu menu;
		JMenuItem mi;

		menu = new JMenu("Help");
		menu.setMnemonic('H');
		mi = new JMenuItem(new AbstractAction("Help Topics") {
			public void actionPerformed(ActionEvent event)
			{
				JOptionPane.showMessageDialog(frame, "You can pass in a filename\n(32k line limit)");
			}
		});
		menu.add(mi);
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

		frame.setIconImage(icon.getImage());
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt)
			{
				System.exit(0);
			}
		});

		frame.getContentPane().add(eastBox, BorderLayout.CENTER);
		frame.setSize(500, 700);
		frame.setLocation(100, 100);
		frame.setVisible(true);
	}

	static Class explorerClass;

	/**
	 * Encodes the children of object index into kidbits from its tmp record, resolving each
	 * non-zero address to a sorted position and dropping any not in addresses. The forms are: 1
	 * for none; 1 and a 4-bit index-minus-child value for one child closer than 8; otherwise a
	 * 3-bit count below 8 or a 32-bit count. Each child then gets a 2-bit size code and a signed
	 * child-minus-index difference in 4, 12 or 24 bits, or its absolute index in 32 bits.
	 */
	void storeKids(int index)
	{
		int i, j, m;
		int tindex = tmpIndex[index];
		int nbr = (int)tmp.get(tindex);

		// At the start of each group of bear objects, kidbits moves to a new word (except for the
		// first group) and the group's start offset is kept in kids.
		if ((index & (bear - 1)) == 0) {
			if (index != 0) kidbits.nextWord(true);
			kids[index / bear] = kidbits.getOffset();
		}

		// refIds grows to the raw count when needed, which bounds the resolved count m.
		if (nbr > refIds.length) refIds = new int[nbr];

		for (i = m = 0; i < nbr; i++) {
			// A zero address is a null reference and is skipped.
			if (tmp.get(tindex + i + 1) == 0l) continue;
			j = addresses.indexOf(tmp.get(tindex + i + 1));
			if (j !=  -1) {
				refIds[m++] = j;
			}
		}

		int max = 0;

		if (m == 0) {
			kidbits.writeIntBits(1, 1);
			numLeafs++;
		} else if (m == 1 && (max = (refIds[0] > index ? refIds[0] - index : index - refIds[0])) < 8) {
			kidbits.writeIntBits(1, 1);
			kidbits.writeIntBits(index - refIds[0], 4);
			numSingletons++;
		} else if (m < 8) {
			kidbits.writeIntBits(m, 3);
			for (i = 0; i < m; i++) {
				j = refIds[i] > index ? refIds[i] - index : index - refIds[i];
				if (j < 8) {
					numNibble++;
					kidbits.writeIntBits(0, 2);
					kidbits.writeIntBits(refIds[i] - index, 4);
					usageNibble += 2 + 4;
				} else if (j < 2048) {
					numByte++;
					kidbits.writeIntBits(1, 2);
					kidbits.writeIntBits(refIds[i] - index, 12);
					usageByte += 2 + 12;
				} else if (j < 8388608) {
					numShort++;
					kidbits.writeIntBits(2, 2);
					kidbits.writeIntBits(refIds[i] - index, 24);
					usageShort += 2 + 24;
				} else {
					numInt++;
					kidbits.writeIntBits(3, 2);
					kidbits.writeIntBits(refIds[i], 32);
					usageInt += 2 + 32;
				}
			}
		} else {
			// Eight or more children take a 32-bit count and the same per-child codes, with all
			// their bits counted in usageLarge.
			kidbits.writeIntBits(m, 32);
			numLarge++;
			usageLarge += 32;
			for (i = 0; i < m; i++) {
				j = refIds[i] > index ? refIds[i] - index : index - refIds[i];
				if (j < 8) {
					kidbits.writeIntBits(0, 2);
					kidbits.writeIntBits(refIds[i] - index, 4);
					usageLarge += 2 + 4;
				} else if (j < 2048) {
					kidbits.writeIntBits(1, 2);
					kidbits.writeIntBits(refIds[i] - index, 12);
					usageLarge += 2 + 12;
				} else if (j < 8388608) {
					kidbits.writeIntBits(2, 2);
					kidbits.writeIntBits(refIds[i] - index, 24);
					usageLarge += 2 + 24;
				} else {
					kidbits.writeIntBits(3, 2);
					kidbits.writeIntBits(refIds[i], 32);
					usageLarge += 2 + 32;
				}
			}
		}
	}

	static String hex(int i)
	{
		return Integer.toHexString(i);
	}

	static String hex(long i)
	{
		return Long.toHexString(i);
	}

	// assertion checking

	static void Assert(boolean v)
	{
		if (!v) throw new Error("assert failed");
	}

	/**
	 * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// text dump records are not written to the xml output
	void xml(int kind, long address, int classIndex, NumberStream refStream) throws Exception
	{
	}
	
	void xmlBinObject(long address, long classAddress, NumberStream refStream) throws Exception
	{
		xmlBin(address, classAddress, refStream, "object");
	}
		
	void xmlBinObjectArray(long address, long classAddress, NumberStream refStream) throws Exception
	{
		xmlBin(address, classAddress, refStream, "object_array");
	}
		
	/**
	 * Writes each reference as a delta token, taken either from the previous reference written
	 * (xmlLastRef, carried across records) or, when closer, from the record's own address, marked
	 * adelta. E.g. with address 0x1000, previous reference 0x5000 and reference 0x1010, the
	 * address gives 16 against -0x3FF0, so adelta 16 is written. The stream must be positioned at
	 * its first reference.
	 */
	void xmlWriteRefs(long address, NumberStream refStream) throws Exception
	{
		int elementCount = refStream == null ? 0 : refStream.elementCount();

		for (int i = 0; i < elementCount; i++) {
			long ref = refStream.readLong();
			// A reference must fit in 32 unsigned bits and be non-zero; anything else ends the run
			// with an Error.
			if ((ref >= 0 && ref <= 0xffffffffl) == false) {
				throw new Error("bad ref: " + hex(ref) + " addr: " + hex(address));
			}
			Assert(ref != 0);
			int type = 0;
			long diff = ref - xmlLastRef;
			if (abs(ref - address) < abs(ref - xmlLastRef)) {
				type = 1;
				diff = ref - address;
			}

			String fullKey = "<ref " + (type != 0 ? "adelta" : "delta") + "=\"" + diff + "\"></ref>";

			// Deltas of 10000 or more skip the full-key cache and are always spelled out; a hit is
			// one byte and the token is done.
			if (abs(diff) < 10000) {
				if (findFullKey(fullKey)) {
					refCacheHits++;
					xmlLastRef = ref;
					continue;
				}
				refCacheMisses++;
			}

			// The spelled-out form is the tag keys through findKey with the delta through
			// outputNumber.
			findKey("<ref");
			findKey(type != 0 ? " adelta=" : " delta=");
			outputNumber(diff);
			findKey("/>");

			xmlLastRef = ref;
		}
	}
		
	/**
	 * Writes an object or object array as its address delta from the previous record of any kind
	 * plus its class address, either as one cached full string or spelled out. A record with
	 * references also gets the references and a closing tag. The stream is rewound first because
	 * phase1Output has already read it.
	 */
	void xmlBin(long address, long classAddress, NumberStream refStream, String type) throws Exception
	{
		refStream.rewind();

		int elementCount = refStream == null ? 0 : refStream.elementCount();

		long diff = address - xmlLastAddress;

		if (elementCount == 0) {
			if (findFullKey("<" + type + " delta=" + "\"" + diff + "\"" + " class=\"" + classAddress + "\"/>")) {
			} else {
				findKey("<" + type + "");
				findKey(" delta=");
				outputNumber(diff);
				findKey(" class=");
				outputNumber(classAddress);
				findKey("/>");
			}
		} else {
			if (findFullKey("<" + type + " delta=" + "\"" + diff + "\"" + " class=\"" + classAddress + "\">")) {
			} else {
				findKey("<" + type + "");
				findKey(" delta=");
				outputNumber(diff);
				findKey(" class=");
				outputNumber(classAddress);
				findKey(">");
			}

			xmlWriteRefs(address, refStream);

			findKey("</" + type + ">");
		}

		xmlLastAddress = address;
	}

	/**
	 * Works as xmlBin does for class records, adding super address, name and instance size. The
	 * name is written as tag 6 through writeUTF, counted as 3 + length bytes.
	 */
	void xmlBinClass(long address, long superAddress, String name, int instanceSize, NumberStream refStream) throws Exception
	{
		refStream.rewind();
		int elementCount = refStream == null ? 0 : refStream.elementCount();
		long diff = address - xmlLastAddress;

		if (elementCount == 0) {
			if (findFullKey("<class " + "delta=\"" + diff
				+ "\" super=\"" + superAddress + "\" name=\"" + name + "\" instanceSize=\"" + instanceSize + "\"/>")) {
			} else {
				findKey("<class");
				findKey(" delta=");
				outputNumber(diff);
				findKey(" super=");
				outputNumber(superAddress);
				findKey(" name=");

				dos.writeByte(6);
				dos.writeUTF(name);
				xmlSize += 3 + name.length();
				findKey(" instanceSize=");
				outputNumber(instanceSize);
				findKey("/>");
			}
		} else {
			if (findFullKey("<class " + "delta=\"" + diff
				+ "\" super=\"" + superAddress + "\" name=\"" + name + "\" instanceSize=\"" + instanceSize + "\">")) {
			} else {
				findKey("<class");
				findKey(" delta=");
				outputNumber(diff);
				findKey(" super=");
				outputNumber(superAddress);
				findKey(" name=");

				dos.writeByte(6);
				dos.writeUTF(name);
				xmlSize += 3 + name.length();
				findKey(" instanceSize=");
				outputNumber(instanceSize);
				findKey(">");
			}

			xmlWriteRefs(address, refStream);

			findKey("</class>");
		}

		xmlLastAddress = address;
	}

	/**
	 * Makes the first full read of the dump. Each record registers its type, gets its type index
	 * and is appended to the current block by phase1Output; binary records are also written to the
	 * token stream. Text records write no tokens and their exceptions are ignored, while binary
	 * failures become an Error. The last block is then flushed, statistics printed, and the blocks
	 * sorted by first address for addressToIndexes.
	 */
	void phase1() throws Exception
	{
		if (gui) {
			monitor = new ProgressMonitor(frame, "Phase 1", "Doing first pass of file", 0, 100);
			monitor.setMillisToDecideToPopup(0);
		}

		if (textFile) {
			new TextHeapDumpReader(new TextHeapDumpListener() {
				long last;
	
				public void instanceDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					ObjectType.add(className);
					int index = ObjectType.get(className, false).index;
					phase1Output(address, index, refStream);
					try {
						xml(0, address, index, refStream);
					} catch (Exception e) {
					}
				}
	
				public void classDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					ObjectType.add(className);
					int index = ObjectType.get(className, true).index;
					phase1Output(address, index, refStream);
					try {
						xml(1, address, index, refStream);
					} catch (Exception e) {
					}
				}
	
				public void objectArrayDump(long address, MutableString className, NumberStream refStream, int length, int streamSize)
				{
					ObjectType.add(className, length);
					int index = ObjectType.get(className, length).index;
					phase1Output(address, index, refStream);
					try {
						xml(2, address, index, refStream);
					} catch (Exception e) {
					}
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length)
				{
					ObjectType.add(arrayType, length);
					int index = ObjectType.get(arrayType, length).index;
					phase1Output(address, index, null);
					try {
						xml(address, arrayType, length);
					} catch (Exception e) {
					}
				}
			}, filename, monitor);
		} else {
			new BinaryHeapDumpReader(new BinaryHeapDumpListener() {
				long last;
	
				public void objectDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					ObjectType.add(classAddress);
					int index = ObjectType.get(classAddress, false).index;
					// phase1Output must come before the xml call, because it reads refStream to
					// its end and xmlBin rewinds it.
					phase1Output(address, index, refStream);
					try {
						xmlBinObject(address, classAddress, refStream);
					} catch (Exception e) {
						throw new Error("huh? " + e);
					}
				}
	
				public void classDump(long address, long superAddress, String className, int instanceSize, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					ObjectType.add(address, superAddress, className, instanceSize);
					int index = ObjectType.get(address, true).index;
					phase1Output(address, index, refStream);
					try {
						xmlBinClass(address, superAddress, className, instanceSize, refStream);
					} catch (Exception e) {
						throw new Error("huh? " + e);
					}
				}
	
				public void objectArrayDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int length)
				{
					ObjectType.add(classAddress, length);
					int index = ObjectType.get(classAddress, length).index;
					phase1Output(address, index, refStream);
					try {
						xmlBinObjectArray(address, classAddress, refStream);
					} catch (Exception e) {
						throw new Error("huh? " + e);
					}
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length, int sharedId, int cgcData)
				{
					ObjectType.add(arrayType, length);
					int index = ObjectType.get(arrayType, length).index;
					phase1Output(address, index, null);
					try {
						xmlBinArray(address, arrayType, length);
					} catch (Exception e) {
						throw new Error("huh? " + e);
					}
				}
			}, filename, monitor);
		}

		// Without this flush, the last block would keep the zero reserved in its header, which
		// reads back as a count of 1.
		if (blockOffset > 0) flushBlock();

		System.out.println("phase 1 part one complete");
		System.out.println("switches = " + switches + " classes = " + ObjectType.totalClasses);
		System.out.println("xmlSize = " + xmlSize);
		System.out.println("cacheHits = " + cacheHits);
		System.out.println("cacheMisses = " + cacheMisses);
		System.out.println("fullCacheHits = " + fullCacheHits);
		System.out.println("fullCacheMisses = " + fullCacheMisses);
		System.out.println("refCacheHits = " + refCacheHits);
		System.out.println("refCacheMisses = " + refCacheMisses);
		System.out.println("ref1 = " + ref1);
		System.out.println("ref2 = " + ref2);
		System.out.println("ref3 = " + ref3);
		System.out.println("ref4 = " + ref4);

		dbg = false;

		if (gui) monitor.setNote("Sorting addresses");

		// The swap listener moves the three other per-block lists along with baseAddress, so each
		// block's entries stay at the same position.
		baseAddress.sort(new SortListener() {
			public void swap(int i, int j)
			{
				baseIndex.swap(i, j);
				deltaOffset.swap(i, j);
				refsOffset.swap(i, j);
			}
		}, monitor);

		if (gui) monitor.close();

		System.out.println("phase 1 address sort complete");
	}

	/**
	 * Finds an address among the phase1 blocks and returns its type index in the high 32 bits and
	 * its object index in the low 32, or -1 when it is absent. A block's range can overlap those
	 * before it in sorted order, so the search starts at the block from nearestIndexOf and moves
	 * to earlier blocks until the address turns up. Each block is decoded from its start as
	 * phase1Output wrote it, which moves deltaBits and overwrites the shared caches.
	 */
	long addressToIndexes(long address)
	{
		long classIndex, address2, gap;
		int i, j, k, rtn;

		k = baseAddress.nearestIndexOf(address);
		if (k == -1) return  -1l;

		int gaps = 0;

		while (k >= 0) {
			if (dbg) System.out.println("nearest index = " + k);
			int offset = deltaOffset.get(k);
			deltaBits.setOffset(offset);
			if (dbg) System.out.println("delta offset = " + offset);
			// The header holds the count minus one, so 63 means 64 records.
			int count = deltaBits.readIntBits(BLOCK_BITS) + 1;
			if (dbg) System.out.println("count = " + count);
			Assert(count > 0 && count <= BLOCK_SIZE);
			initCaches();

			address2 = baseAddress.get(k);
			for (i = 0; i < count; i++) {
				if (deltaBits.readIntBits(1) == 1) {
					j = deltaBits.readIntBits(classCacheBits);
					classIndex = classCache[j];
				} else {
					if (deltaBits.readIntBits(1) == 1) {
						classIndex = deltaBits.readIntBits(16);
					} else {
						classIndex = deltaBits.readIntBits(32);
					}
					classCache[classCacheIndex++] = (int)classIndex;
					if (classCacheIndex == classCacheSize) classCacheIndex = 0;
				}

				if (deltaBits.readIntBits(1) == 1) {
					j = deltaBits.readIntBits(gapCacheBits);
					gap = gapCache[j];
					if (dbg) System.out.println("read cached gap " + hex(gap) + " index " + j);
					Assert(gap > 0);
				} else {
					// After a 0 flag comes the 2-bit size code; the value read is shifted left by
					// 3 to give bytes again.
					j = deltaBits.readIntBits(2);
					if (j == 0) {
						gap = deltaBits.readIntBits(8) << alwaysZeroBits;
						if (dbg) System.out.println("read 8 bit gap " + hex(gap));
					} else if (j == 1) {
						gap = deltaBits.readIntBits(16) << alwaysZeroBits;
						if (dbg) System.out.println("read 16 bit gap " + hex(gap));
					} else if (j == 2) {
						gap = deltaBits.readLongBits(32) << alwaysZeroBits;
						if (dbg) System.out.println("read 32 bit gap " + hex(gap));
					} else {
						gap = deltaBits.readLongBits(64) << alwaysZeroBits;
						if (dbg) System.out.println("read 64 bit gap " + hex(gap));
					}
					gapCache[gapCacheIndex++] = gap;
					if (gapCacheIndex == gapCacheSize) gapCacheIndex = 0;
				}

				long prevAddress = address2;
				address2 += gap;
				if (dbg) System.out.println("this address = " + hex(address2));

				// Addresses must rise within a block, and only the first record may repeat the
				// base with gap 0. Otherwise the addresses are printed and -1 is returned.
				if (address2 <= prevAddress && (i != 0 || gap != 0)) {
					System.out.println("this address = " + hex(address2));
					System.out.println("last address = " + hex(prevAddress));
					System.out.println("i = " + i + " gap = " + hex(gap));
					return  -1l;
				}
				Assert(address2 > prevAddress || i == 0 && gap == 0);

				if (address2 == address) {
					// Example: type 7 found at block number 2, position 5 gives index 2 * 64 + 5 =
					// 133 and the result (7 << 32) | 133.
					rtn = (int)((baseIndex.get(k) << BLOCK_BITS) + i);
					lastIndex = k;
					if (gaps > 0) System.out.println("failures = " + gaps + " total failures = " + totalFailures);
					totalFailures += gaps;
					return ((long)classIndex << 32) | rtn;
				}
			}
			// Not found in this block, so the sorted block before it is tried and the miss
			// counted.
			gaps++;
			k--;
		}

		return  -1l;
	}

	/**
	 * Reads a count written by putNumRefs: a 2-bit code, then nothing for 0, or 2, 8 or 32 bits.
	 */
	int getNumRefs(BitStream bs)
	{
		int numRefs;

		int i = bs.readIntBits(2);

		if (i == 0) {
			numRefs = 0;
		} else if (i == 1) {
			numRefs = bs.readIntBits(2);
		} else if (i == 2) {
			numRefs = bs.readIntBits(8);
		} else {
			numRefs = bs.readIntBits(32);
		}


		return numRefs;
	}

	/**
	 * Writes a reference count in 2, 4, 10 or 34 bits: 0 alone, 1 to 3 in 2 bits, 4 to 255 in 8
	 * bits, larger in 32. For example, 5 references take code 2 and 8 bits.
	 */
	void putNumRefs(int numRefs, BitStream bs)
	{
		if (numRefs == 0) {
			bs.writeIntBits(0, 2);
		} else if (numRefs < 4) {
			bs.writeIntBits(1, 2);
			bs.writeIntBits(numRefs, 2);
		} else if (numRefs < 256) {
			bs.writeIntBits(2, 2);
			bs.writeIntBits(numRefs, 8);
		} else {
			bs.writeIntBits(3, 2);
			bs.writeIntBits(numRefs, 32);
		}
	}

	/**
	 * Compares the stored list of the record at position thisOffset in block lastIndex with the
	 * references in refStream and throws an Error at the first difference. Lists vary in length,
	 * so every earlier record's list in the block is decoded and skipped first. It relies on
	 * addressToIndexes having just set lastIndex, and compares only as many references as were
	 * stored.
	 */
	void checkRefs(long thisAddress, NumberStream refStream, int thisOffset)
	{
		int thisCount, j, i;
		long ref;

		int offset = refsOffset.get(lastIndex);
		refsBits.setOffset(offset);

		for (j = 0; j <= thisOffset; j++) {
			if (dbg) System.out.println("checkRefs at 0x " + hex(thisAddress) + " i " + j);

			thisCount = getNumRefs(refsBits);

			this.refStream.setBitStream(refsBits);

			for (i = 0; i < thisCount; i++) {
				ref = this.refStream.readLong();
				if (j == thisOffset) {
					Assert(refStream.hasMore());
					long ref2 = refStream.readLong();
					if (ref != ref2) {
						throw new Error("check refs for 0x" + hex(thisAddress) + " failed at index " + i + ", expected " + hex(ref2) + " found " + hex(ref));
					}
					if (dbg) System.out.println("check refs for 0x" + hex(thisAddress) + " succeeded at index " + i + ", expected " + hex(ref2) + " found " + hex(ref));
				}
			}
		}
	}

	/**
	 * Looks the address up; if that fails, it repeats the lookup with dbg on to trace it before
	 * the assertion stops the run. It then checks the references at objIndex & 63, the position
	 * within the block.
	 */
	long phase1test(long thisAddress, NumberStream refStream)
	{
		long objIndex;

		objIndex = addressToIndexes(thisAddress);

		if (objIndex == -1l) {
			dbg = true;
			System.out.println("attempt to find address " + hex(thisAddress));
			objIndex = addressToIndexes(thisAddress);
		}

		Assert(objIndex != -1l);

		checkRefs(thisAddress, refStream, (int)(objIndex & 63));

		return objIndex;
	}

	/**
	 * Rereads the dump and checks every record against the phase1 structures. It checks that the
	 * address is found, that the references match, and that the stored type has the same class
	 * name, class address, or primitive array type and length. Text records also print progress
	 * every 10000.
	 */
	void phase1test()
	{
		System.out.println("phase 1 test");

		if (gui) {
			monitor = new ProgressMonitor(frame, "Phase 1", "Test phase 1 data structures", 0, 100);
			monitor.setMillisToDecideToPopup(0);
		}

		if (textFile) {
			new TextHeapDumpReader(new TextHeapDumpListener() {
				long last;
				int done;
	
				public void instanceDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					long objIndex;
					if (++done % 10000 == 0) System.out.println("phase 1 test done " + done);
					objIndex = phase1test(address, refStream);
					// objIndex >>> 32 recovers the type index packed by addressToIndexes.
					TextObjectType ot = (TextObjectType)ObjectType.get((int)(objIndex >>> 32));
					if (!className.equals(ot.className)) {
						throw new Error("class name mismatch at 0x" + hex(address) + ": expected " + className + " got " + ot.className);
					}
				}
	
				public void classDump(long address, MutableString className, NumberStream refStream, int thisCount, int streamSize)
				{
					long objIndex;
					if (++done % 10000 == 0) System.out.println("phase 1 test done " + done);
					objIndex = phase1test(address, refStream);
					ClassType ct = (ClassType)ObjectType.get((int)(objIndex >>> 32));
					TextObjectType ot = (TextObjectType)ct.objType;
					if (!className.equals(ot.className)) {
						throw new Error("class name mismatch at 0x" + hex(address) + ": expected " + className + " got " + ot.className);
					}
				}
	
				public void objectArrayDump(long address, MutableString className, NumberStream refStream, int length, int streamSize)
				{
					long objIndex;
					if (++done % 10000 == 0) System.out.println("phase 1 test done " + done);
					objIndex = phase1test(address, refStream);
					TextObjectArrayType ot = (TextObjectArrayType)ObjectType.get((int)(objIndex >>> 32));
					if (!className.equals(ot.className)) {
						throw new Error("class name mismatch at 0x" + hex(address) + ": expected " + className + " got " + ot.className);
					}
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length)
				{
					long objIndex;
					if (++done % 10000 == 0) System.out.println("phase 1 test done " + done);
					objIndex = phase1test(address, null);
					PrimitiveArrayType ot = (PrimitiveArrayType)ObjectType.get((int)(objIndex >>> 32));
					if (ot.arrayType != arrayType) {
						throw new Error("array type mismatch at 0x" + hex(address) + ": expected " + arrayType + " got " + ot.arrayType);
					}
					if (ot.length != length) {
						throw new Error("array length mismatch at 0x" + hex(address) + ": expected " + length + " got " + ot.length);
					}
				}
			}, filename, monitor);
		} else {
			new BinaryHeapDumpReader(new BinaryHeapDumpListener() {
				long last;
	
				public void objectDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					long objIndex;
					objIndex = phase1test(address, refStream);
					BinaryObjectType ot = (BinaryObjectType)ObjectType.get((int)(objIndex >>> 32));
					if (classAddress != ot.address) {
						throw new Error("class address mismatch at 0x" + hex(address) + ": expected " + classAddress + " got " + ot.address);
					}
				}
	
				public void classDump(long address, long superAddress, String className, int instanceSize, int sharedId, int cgcData, NumberStream refStream, int thisCount)
				{
					long objIndex;
					objIndex = phase1test(address, refStream);
					ClassType ct = (ClassType)ObjectType.get((int)(objIndex >>> 32));
					BinaryObjectType ot = (BinaryObjectType)ct.objType;
					if (!className.equals(ot.className)) {
						throw new Error("class name mismatch at 0x" + hex(address) + ": expected " + className + " got " + ot.className);
					}
				}
	
				public void objectArrayDump(long address, long classAddress, int sharedId, int cgcData, NumberStream refStream, int length)
				{
					long objIndex;
					objIndex = phase1test(address, refStream);
					BinaryObjectArrayType ot = (BinaryObjectArrayType)ObjectType.get((int)(objIndex >>> 32));
					if (classAddress != ot.classAddress) {
						throw new Error("class address mismatch at 0x" + hex(address) + ": expected " + classAddress + " got " + ot.classAddress);
					}
				}
	
				public void primitiveArrayDump(long address, int arrayType, int length, int sharedId, int cgcData)
				{
					long objIndex;
					objIndex = phase1test(address, null);
					PrimitiveArrayType ot = (PrimitiveArrayType)ObjectType.get((int)(objIndex >>> 32));
					if (ot.arrayType != arrayType) {
						throw new Error("array type mismatch at 0x" + hex(address) + ": expected " + arrayType + " got " + ot.arrayType);
					}
					if (ot.length != length) {
						throw new Error("array length mismatch at 0x" + hex(address) + ": expected " + length + " got " + ot.length);
					}
				}
			}, filename, monitor);
		}

		if (gui) monitor.close();

		System.out.println("phase 1 test complete");
	}

	/**
	 * Turns every stored reference into an object-index gap. For each block, in sorted order, the
	 * old refsBits offset is read and replaced with the block's new offset in finalRefsBits, then
	 * storeRealKids re-encodes each record. At the end finalRefsBits becomes refsBits, so
	 * refsOffset and refsBits stay in step.
	 */
	void phase2()
	{
		int i, j;

		if (gui) {
			monitor = new ProgressMonitor(frame, "Phase 2", "Resolving references", 0, totalRefs);
			monitor.setMillisToDecideToPopup(0);
		}

		long address2 = 0;
		int uniqueRefs = 0;

		for (i = 0; i < baseAddress.size(); i++) {

			int offset = refsOffset.get(i);
			refsOffset.put(i, finalRefsBits.getOffset());
			refsBits.setOffset(offset);

			offset = deltaOffset.get(i);
			j = deltaBits.readIntBits(BLOCK_BITS, offset, 0) + 1;

			for (int k = 0; k < j; k++) {
				// Objects are numbered as in addressToIndexes, so these indexes and the resolved
				// references agree.
				storeRealKids((baseIndex.get(i) << BLOCK_BITS) + k);
			}

			finalRefsBits.nextWord(true);
		}

		finalRefsBits.compact();

		System.out.println("numLeafs = " + numLeafs);
		System.out.println("numSingletons = " + numSingletons);
		System.out.println("numNibble = " + numNibble);
		System.out.println("numByte = " + numByte);
		System.out.println("numShort = " + numShort);
		System.out.println("numInt = " + numInt);
		System.out.println("numLarge = " + numLarge);
		System.out.println("usageNibble = " + usageNibble / 8);
		System.out.println("usageByte = " + usageByte / 8);
		System.out.println("usageShort = " + usageShort / 8);
		System.out.println("usageInt = " + usageInt / 8);
		System.out.println("usageLarge = " + usageLarge / 8);
		System.out.println("usageLeafs = " + usageLeafs / 8);
		System.out.println("usageSingletons = " + usageSingletons / 8);
		System.out.println("usageOther = " + usageOther / 8);

		System.out.println("refsBits size = " + refsBits.memoryUsage() + " finalRefsBits size = " + finalRefsBits.memoryUsage());
		System.out.println("total refs = " + totalRefs + " unique refs = " + uniqueRefs);
		System.out.println("deltaBits size = " + deltaBits.memoryUsage());
		System.out.println("base indexes (various, 4) size = " + baseAddress.memoryUsage() * 4);

		// Every reference counted by phase1Output must have been read once by getRefIndex, whether
		// resolved or not.
		refsBits = finalRefsBits;
		Assert(doneRefs == totalRefs);

		System.out.println("phase 2 complete");
	}

	int xmlSize;

	/**
	 * Two round-robin caches, one of 64 tag keys and one of 128 full record strings, each with a
	 * map from string to slot.
	 */
	int cacheHits, cacheMisses;
	String[] xmlCache = new String[64];
	int xmlOffset;
	HashMap xmlMap = new HashMap(xmlCache.length * 2);

	int fullCacheHits, fullCacheMisses;
	int refCacheHits, refCacheMisses;
	String[] xmlFullCache = new String[128];
	int xmlFullOffset;
	HashMap xmlFullMap = new HashMap(xmlFullCache.length * 2);

	/**
	 * A hit writes one byte, 0x80 plus the slot, and the caller writes nothing more. A miss writes
	 * tag 5, drops the slot's old string from the map, stores the new one there and returns false
	 * so the caller spells the record out.
	 */
	boolean findFullKey(String fullKey) throws Exception
	{
		Integer val = (Integer)xmlFullMap.get(fullKey);
		if (val != null) {
			dos.writeByte((byte)(val.intValue() | 0x80));
			xmlSize += 1;
			fullCacheHits++;
			return true;
		}
		fullCacheMisses++;
		xmlFullMap.remove(xmlFullCache[xmlFullOffset]);
		xmlFullCache[xmlFullOffset] = fullKey;
		xmlFullMap.put(fullKey, new Integer(xmlFullOffset));
		xmlFullOffset = (xmlFullOffset + 1) % xmlFullCache.length;
		dos.writeByte(5);
		xmlSize += 1;
		return false;
	}

	/**
	 * A hit writes one byte, 0x40 plus the slot from 0 to 63. A miss writes tag 4 and the key
	 * through writeUTF, then caches it round robin the same way.
	 */
	void findKey(String key) throws Exception
	{
		Integer val = (Integer)xmlMap.get(key);
		if (val != null) {
			dos.writeByte((byte)(val.intValue() | 0x40));
			xmlSize += 1;
			cacheHits++;
		} else {
			dos.writeByte(4);
			dos.writeUTF(key);
			xmlSize += 3 + key.length();
			cacheMisses++;
			xmlMap.remove(xmlCache[xmlOffset]);
			xmlCache[xmlOffset] = key;
			xmlMap.put(key, new Integer(xmlOffset));
			xmlOffset = (xmlOffset + 1) % xmlCache.length;
		}
	}

	int ref1;
	int ref2;
	int ref3;
	int ref4;

	/**
	 * Writes a number with a tag giving its width: tag 1 and a byte when its magnitude is below
	 * 128, tag 2 and a short below 32768, otherwise tag 3 and the low 32 bits. So 300 takes 3
	 * bytes and -5 takes 2, and xmlSize counts them.
	 */
	void outputNumber(long number) throws Exception
	{
		Assert(abs(number) <= 0xffffffffl);

		if (abs(number) < 128) {
			dos.writeByte(1);
			dos.writeByte((int)number);
			xmlSize += 2;
			ref1++;
		} else if (abs(number) < 32768) {
			dos.writeByte(2);
			dos.writeShort((int)number);
			xmlSize += 3;
			ref2++;
		} else {	
			dos.writeByte(3);
			dos.writeInt((int)number);
			xmlSize += 5;
			ref4++;
		}
	}

	/**
	 * Address of the previous record and the previous reference written, the bases for the next
	 * deltas; both start at 0.
	 */
	long xmlLastAddress, xmlLastRef;

	/**
	 * Writes a primitive array as its address delta, type and length, cached or spelled out like
	 * the other records.
	 */
	void xmlBinArray(long address, int arrayType, int thisCount)
		throws Exception
	{
		long diff = address - xmlLastAddress;

		if (findFullKey("<prim " + "delta=\"" + diff + "\" type=\"" + arrayType + "\" size=\"" + thisCount + "\"></prim>")) {
		} else {
			findKey("<prim");
			findKey(" delta=");
			outputNumber(diff);
			findKey(" type=");
			outputNumber(arrayType);
			findKey(" size=");
			outputNumber(thisCount);
			findKey("/>");
		}

		xmlLastAddress = address;
	}

	// text dump primitive arrays are not written to the xml output
	void xml(long address, int arrayType, int thisCount)
		throws Exception
	{
	}

}
