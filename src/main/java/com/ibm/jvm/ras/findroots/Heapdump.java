/*
 * Reads and writes portable heap dump files. In read mode the constructor checks the header,
 * falling back to gzip, and gets the totals. parse then sends every string and record to a
 * HeapdumpListener. Versions 2 and 3 are decoded from a compact tagged record format. Version 4
 * and above take two passes through HeapdumpReader: the first fills the static DumpClass tables,
 * the base address and the totals, and the second reports each record with 32-bit ids. In write
 * mode Heapdump is itself the listener: each callback encodes one record, and close writes the
 * final totals into the header.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class Heapdump extends Base implements HeapdumpListener {
	String        filename;
	DataInputStream  dis;
	DataOutputStream dos;
	/**
	 * Class-name strings in the order their string records arrive; a record's classId is an index
	 * into this list.
	 */
	Vector        strings = new Vector();
	boolean       output;
	/**
	 * Id of the previous record, used as the base for delta-encoded ids both when reading and when
	 * writing.
	 */
	int           lastId;
	public int          totalObjects;
	public long         totalSize;
	public int          totalRefs;
	public int          version;


	/**
	 * Tag byte layout: the low four bits give the record kind (1 string, 2 object, 3 class, 4
	 * object array, 5 primitive array, 6 totals). IS_LEAF means no reference count follows,
	 * USE_SHORT_REFS means references are shorts relative to the id, and the two top bits choose
	 * byte or short widths for id delta, size and count.
	 */
	static final int USE_BYTE_SIZES = 128;
	static final int USE_SHORT_SIZES = 64;
	static final int USE_SHORT_REFS = 32;
	static final int IS_LEAF = 16;
	static final int TAG_MASK = 15;

	static final boolean optimize = true;
	/**
	 * Number of records written for each full tag byte value.
	 */
	int[] counts = new int[256];
	
	/**
	 * Write-side gap statistics, not counting class records or the first record; where is the id
	 * just before the biggest gap.
	 */
	int biggestGap;
	int totalGap;
	int where;

	boolean dbg = false;

	HeapdumpListener listener;

	/**
	 * Set after parseWind completes, so a later call does not reread the file.
	 */
	boolean gotTotals = false;
	/**
	 * Lowest address seen in a version 4+ file; it is subtracted so that addresses fit in an int.
	 */
	long    baseAddress;
	boolean is64Bit;


	/**
	 * When the findroots.include.references property is false, objects of reference classes are
	 * dropped while reading.
	 */
	static final boolean includeReferences =
		SvcdumpProperties.getBooleanProperty("findroots.include.references", true);

	Heapdump() {
	}

	public Heapdump(String filename, boolean output) throws Exception {
		this.filename = filename;
		this.output = output;
		// The header is written with version 3 (so readers do not expect gzip) and with zero
		// totals, which close overwrites.
		if(output) {
			try {
				FileOutputStream fos = new FileOutputStream(filename);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				dos = new DataOutputStream(bos);
				dos.writeUTF("portable heap dump");
				dos.writeInt(3);
				dos.writeInt(totalObjects);
				dos.writeLong(totalSize);
				dos.writeInt(totalRefs);
			} catch (Exception e) {
				throw new Error("unexpected error: " + e);
			}
		} else {
			if (dbg) System.out.println("Heapdump opening file " + filename);
			RandomAccessFile raf = new RandomAccessFile(filename, "r");
			DataInput di = raf;
			try {
				// A gzip-compressed file fails the plain header check, so the file is opened again
				// through GZIPInputStream.
				if (!checkHeader(di)) {
					FileInputStream fis = new FileInputStream(filename);
					di = new DataInputStream(new GZIPInputStream(fis));
				if (!checkHeader(di))
						throw new Error("invalid header - are you sure this is a .phd file?");
				}
				if (version == 1) {
					throw new IOException("version 1 phd files no longer supported, please rerun Convert");
				}
				Assert(version > 1);
				// For version 4+ the totals are not in the header, so they come from a full first
				// pass over the file.
				if (version >= 4) {
					parseWind();
				} else {
					readTotals(di);
				}
			} finally {
				raf.close();
				// di differs from raf only when the gzip stream was opened, and that stream needs
				// closing too.
				if (di != raf) ((DataInputStream)di).close();
			}
		}
	}

	String className() {
		return "Heapdump";
	}
	
	public boolean is64Bit() {
		return is64Bit;
	}
	
	/**
	 * Reverses the base subtraction; with base 0x7f0000000000, an addr of 0x10 gives
	 * 0x7f0000000010. While baseAddress is 0 the address is returned unchanged.
	 */
	public long getLongAddress(int addr) {
		return ((long)addr)+baseAddress;
	}

	public void close() {
		try {
			// The stream is closed first so that all buffered records are flushed. The file is
			// then reopened, and checkHeader moves past the magic string and version so the totals
			// land in the header's totals slot.
			if(output) {
				dos.close();
				RandomAccessFile raf = new RandomAccessFile(filename, "rw");
				checkHeader(raf);
				raf.writeInt(totalObjects);
				raf.writeLong(totalSize);
				raf.writeInt(totalRefs);
				raf.close();
				for(int i = 0; i < 256; i++) {
					if(counts[i] != 0) {
					}
				}
			}
		} catch(Exception e) {
			throw new Error("unexpected error while closing file" + e);
		}
	}

	/**
	 * Accepts "portable heap dump" with a version from 1 to 5, or "binary heap dump", which leaves
	 * version unchanged. Any read error, such as gzip bytes that do not parse as a UTF string,
	 * gives false.
	 */
	boolean checkHeader(DataInput di) {
		try {
			String s = di.readUTF();
			if(s.equals("portable heap dump")) {
				version = di.readInt();
				return version > 0 && version < 6;
			} else {
				return s.equals("binary heap dump");
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same int, long, int order that the constructor and close write.
	 */
	void readTotals(DataInput di) throws IOException {
		totalObjects = di.readInt();
		totalSize = di.readLong();
		totalRefs = di.readInt();

	}

	//
	//----------------- reading .phd files ----
	//
	
	public void parse(String filename, HeapdumpListener listener) throws Exception {
		// The name is kept because the stream overload may need to reopen the file through gzip.
		this.filename = filename;
		FileInputStream fis = new FileInputStream(filename);
		try {
			parse(fis, listener);
		} finally {
			fis.close();
			// dis may be a gzip stream opened inside parse, separate from fis.
			if (dis != null) dis.close();
		}
	}


	public void parse(InputStream is, HeapdumpListener listener) throws Exception {
		this.listener = listener;
		// Holds one array per reference count, reused for every record with that count. The refs
		// array a listener receives is overwritten by later records, so a listener that keeps it
		// must copy it.
		int[][] refTables = new int[0][];
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			dis = new DataInputStream(bis);
			// The reopen goes by this.filename, so it depends on that field being set.
			if (!checkHeader(dis)) {
				bis.close();
				try {
					// The stream is closed now, so the file is opened again through gzip.
					bis = new BufferedInputStream(new FileInputStream(filename));
					dis = new DataInputStream(new GZIPInputStream(bis));
					if (!checkHeader(dis)) {
						 throw new Error("invalid header - are you sure this is a .phd file?");
					}
				} catch (Exception e) {
					throw new Error("invalid header - are you sure this is a .phd file?");
				 }
			}
			if (version > 1) {
				if (version >= 4) {
					parseNewFormat();
					return;
				}
				if (dbg) System.out.println("version = " + version);
				readTotals(dis);
				// In version 2 everything after the totals is gzip-compressed. The plain
				// DataInputStream does no buffering of its own, so bis is positioned right after
				// the totals.
				if (version == 2) {
					dis = new DataInputStream(new GZIPInputStream(bis));
				}
			}
			// Records are read until the stream ends; the EOFException caught at the bottom ends
			// the loop.
			for (;;) {
				int id;
				int size;
				int type;
				int group;

				type = dis.readByte();
				switch (type & TAG_MASK) {
					case 1: // string dump
					{
						String s = dis.readUTF();
						strings.addElement(s);
						listener.stringDump(s);
						break;
					}
					case 2: // instance dump
					case 3:
					case 4:
					case 5:
					{
						// Field widths come from the tag flags. Id deltas are signed and added to
						// lastId, while size and count are unsigned. For example, tag 0x92
						// (128|16|2) is a leaf object with a one-byte delta and a one-byte size
						// and no count byte.
						if ((type & USE_BYTE_SIZES) != 0) {
							byte idDelta = dis.readByte();
							size = (int)dis.readByte() & 0xff;
							group = ((type & IS_LEAF) != 0) ? 0 : (((int)dis.readByte()) & 0xff);
							id = lastId + idDelta;
						} else if ((type & USE_SHORT_SIZES) != 0) {
							short idDelta = dis.readShort();
							size = ((int)dis.readShort()) & 0xffff;
							group = ((type & IS_LEAF) != 0) ? 0 : ((int)dis.readShort() & 0xffff);
							id = lastId + idDelta;
						} else {
							id = dis.readInt();
							size = dis.readInt();
							group = ((type & IS_LEAF) != 0) ? 0 : dis.readInt();
						}
						lastId = id;
						short classId;
						// Primitive arrays store their class id in one byte, all other records in
						// a short.
						if ((type & TAG_MASK) == 5)
							classId = (short)dis.readByte();
						else
							classId = dis.readShort();
						int refs[] = null;
						// Grows the table so that index group exists; each entry has length equal
						// to its index.
						if (group >= refTables.length) {
							int[][] n = new int[group+1][];
							for (int i = 0; i < refTables.length; ++i) {
								n[i] = refTables[i];
							}
							n[group] = new int[group];
							refTables = n;
						}
						refs = refTables[group];
						if (refs == null) {
							refs = new int[group];
							refTables[group] = refs;
						}
						// Short references are offsets from this record's id: id 1000 with a
						// stored -8 gives 992.
						for (int i = 0; i < group; ++i) {
							if ((type & USE_SHORT_REFS) == 0)
								refs[i] = dis.readInt();
							else
								refs[i] = dis.readShort() + id;
						}
						switch (type & TAG_MASK) {
							case 2: // object instance
							{
								// Object records whose class name starts with java/lang/ref/ are
								// skipped when includeReferences is false. Every record is sent to
								// the listener with group 0.
								String className = (String)strings.elementAt(classId);
								if (!includeReferences && className.startsWith("java/lang/ref/"))
									break;
								listener.objectDump(id, classId, 0, size, refs);
								break;
							}
							case 3: // class dump
							{
								listener.classDump(id, classId, 0, size, refs);
								break;
							}
							case 4: // object array
							{
								listener.objectArrayDump(id, classId, 0, size, refs);
								break;
							}
							case 5: // primitive array
							{
								listener.primitiveArrayDump(id, classId, 0, size);
								break;
							}
							default:
							{
								Assert(false);
							}
						}
						break;
					}
					// A totals record inside the body overwrites the totals read so far.
					case 6: // totals
					{
						readTotals(dis);
						break;
					}
					default: {
						throw new Error("unknown type " + type);
					}
				}
			}
		} catch (EOFException e) {
		}
	}

	/**
	 * Writes the tag-1 string record that the reader's case 1 decodes.
	 */
	public void stringDump(String s) {
		try {
			dos.writeByte(1);
			dos.writeUTF(s);
		} catch (IOException e) {
			throw new Error("unexpected error " + e);
		}
	}

	//
	//----------------- writing .phd files ----
	//

	void instanceDump(int id, int type, int classId, int size, int[] refs) {
		// Updates the totals, marks records with no references as leaves, and uses short
		// references only if every reference is within Short.MAX_VALUE of the id.
		totalObjects++;
		totalSize += size;
		if(refs != null) {
			totalRefs += refs.length;
		}
		try {
			int nrefs = (refs == null) ? 0 : refs.length;
			id = (int)(((long)id) & (long)0xffffffff);
			if (nrefs == 0) {
				type |= IS_LEAF;
			} else if (optimize) {
				boolean ok = true;
				for (int i = 0; i < nrefs; i++) {
					if (Math.abs(refs[i] - id) > Short.MAX_VALUE) {
						ok = false;
					}
				}
				if (ok)
					type |= USE_SHORT_REFS;
			}
			// The gap feeds both the statistics and the delta encoding below.
			int gap = id - lastId;
			if ((type & TAG_MASK) != 3) {
				if (gap > biggestGap) {
					if (totalObjects > 1) {
						where = lastId;
						biggestGap = gap;
					}
				}
			}
			if ((type & TAG_MASK) != 3 && totalObjects > 1) {
				totalGap += gap;
			}
			
			// Uses the smallest width that fits gap, size and count together. For example, gap 16,
			// size 24 and 3 refs give the tag with 128 set, then the bytes 16, 24 and 3.
			if(optimize && Math.abs(gap) < 128 && size < 256 && nrefs < 256) {
				type |= USE_BYTE_SIZES;
				dos.writeByte(type);
				counts[type]++;
				dos.writeByte(gap);
				dos.writeByte(size);
				// Leaf records omit the count, and the reader treats a leaf as having zero
				// references.
				if((type & IS_LEAF) == 0){
					dos.writeByte(nrefs);
				}
			} else if(optimize && Math.abs(gap) < 32768 && size < 65536 && nrefs < 65536) {
				type |= USE_SHORT_SIZES;
				dos.writeByte(type);
				counts[type]++;
				dos.writeShort(gap);
				dos.writeShort(size);
				if((type & IS_LEAF) == 0) {
					dos.writeShort(nrefs);
				}
			} else {
				dos.writeByte(type);
				counts[type]++;
				dos.writeInt(id);
				dos.writeInt(size);
				if((type & IS_LEAF) == 0)
					dos.writeInt(nrefs);
			}
			// Must match the reader: one byte for primitive arrays, since writeByte keeps only the
			// low 8 bits.
			if((type & TAG_MASK) == 5) {
				dos.writeByte(classId);
			} else {
				dos.writeShort(classId);
			}
			for(int i = 0; i < nrefs; i++) {
				if((type & USE_SHORT_REFS) == 0) {
					dos.writeInt(refs[i]);
				} else {
					// Stored as ref minus id; the reader adds the id back.
					int rbytes = refs[i] - id;
					dos.writeShort(rbytes);
				}
			}
			lastId = (int)(((long)id) & (long)0xffffffff);
		} catch(IOException e) {
			throw new Error("unexpected error " + e);
		}
	}

	/**
	 * The four listener callbacks map to record tags 2 to 5; their group argument is ignored.
	 */
	public void objectDump(int  id, int classId, int group, int size, int[] refs) {
		instanceDump(id, 2, classId, size, refs);
	}

	
	public void classDump(int id, int classId, int group, int size, int[] refs) {
		instanceDump(id, 3, classId, size, refs);
	}

	public void objectArrayDump(int id, int classId, int group, int size, int[] refs) {
		instanceDump(id, 4, classId, size, refs);
	}

	public void primitiveArrayDump(int id, int classId, int group, int size) {
		instanceDump(id, 5, classId, size, null);
	}

	/**
	 * Indexed by the array type code; any index outside 0 to 15 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String[] primitiveArrayName = {
		"unknown array type",
		"primitive array",
		"array of references",
		"unknown array type",
		"array of boolean",
		"array of char",
		"array of float",
		"array of double",
		"array of byte",
		"array of short",
		"array of int",
		"array of long",
		"unknown array type",
		"unknown array type",
		"unknown array type",
		"unknown array type",
	};

	public static String primitiveArrayName(int type) {
		return primitiveArrayName[type];
	}

	/**
	 * Adds 8 and clears the low three bits, giving a multiple of 8: 12 gives 16 and 21 gives 24.
	 */
	int roundup(int n) {
		return (n + 8) & ~7;
	}
	
	/**
	 * On 64-bit each address is offset from baseAddress before being cut to int; otherwise it is
	 * cut directly.
	 */
	int[] convertRefs(long[] a) {
		int[] b = new int[a.length];
		for (int i = 0; i < a.length; ++i) {
			b[i] = is64Bit ?
				((int)(a[i] - baseAddress)) :
				(int)a[i];
		}
		return b;
	}
	
	boolean warned;
	
	/**
	 * First pass: finds the lowest address, counts objects and references (totalSize is left as
	 * is), and records classes in DumpClass.
	 */
	void parseWind() throws Exception {
		if (gotTotals)
			return;
		HeapdumpReader r = new HeapdumpReader(filename);
		if (dbg) System.out.println("// Version: " + r.full_version());
		// Starting at Long.MAX_VALUE makes the first checked address become the base.
		baseAddress = Long.MAX_VALUE;
		r.parse(
			new PortableHeapDumpListener() {
				
				// Lowers the base when an address is smaller. If an address is more than
				// 0xffffffff above the current base, a warning is printed once, because its offset
				// no longer fits in 32 bits.
				void check(long address) {
					if (address < Heapdump.this.baseAddress) {
						Heapdump.this.baseAddress = address;
					} else if (address - Heapdump.this.baseAddress > 0xffffffffl) {
						if (!Heapdump.this.warned) {
							System.err.println("Warning! found address range greater than 32 bits");
							System.err.println("         address      = " + Long.toHexString(address));
							System.err.println("         base address = " + Long.toHexString(Heapdump.this.baseAddress));
							System.err.println("Results may be inaccurate and addresses should be taken with a pinch of salt");
							Heapdump.this.warned = true;
						}
					}
				}
				
				public void objectDump(long addr, long classAddr, int bytes, int group, final long refs[]) {
					check(addr);
					Heapdump.this.totalObjects++;
					Heapdump.this.totalRefs += refs.length;
					// Registers an "unknown class" entry if the class has not been seen; a later
					// class record replaces it through put.
					DumpClass.foundClass(classAddr);
				}
			
				public void objectArrayDump(long addr, long classAddr, int bytes, int group, final long refs[], int id) {
					check(addr);
					Heapdump.this.totalObjects++;
					Heapdump.this.totalRefs += refs.length;
					DumpClass.foundClass(classAddr);
				}

				// In this pass the six-argument form handles object arrays, and this form raises
				// an Error if it is called.
				public void objectArrayDump(long addr, long classAddr, int bytes, int group, final long refs[]) {
					throw new Error("impossible");
				}
				
				public void classDump(long addr, long superclassAddr, String clname, int instanceSize, int constantCount, int staticCount, final long refs[]) {
					check(addr);
					Heapdump.this.totalObjects++;
					Heapdump.this.totalRefs += refs.length;
					DumpClass.put(addr, superclassAddr, clname, instanceSize);
				}
			
				public void primitiveArrayDump(long addr, int arrayType, int arraySize, int bytes, int group) {
					check(addr);
					Heapdump.this.totalObjects++;
				}
			}
		);
		gotTotals = true;
	}
	
	void parseNewFormat() throws Exception {
		parseWind();
		// Gives each distinct class name an id from 0 in the order it is sent to the listener, so
		// the ids match the listener's string positions.
		DumpClass dclasses[] = (DumpClass[])DumpClass.classes.values().toArray(new DumpClass[0]);
		DumpClass.strings.clear();
		int id = 0;
		for (int i = 0; i < dclasses.length; ++i) {
			if (DumpClass.strings.get(dclasses[i].name) == null) {
				listener.stringDump(dclasses[i].name);
				DumpClass.strings.put(dclasses[i].name, new Integer(id++));
			}
		}
		
		new HeapdumpReader(filename).parse(
			new PortableHeapDumpListener() {
				
				public void objectDump(long addr, long classAddr, int bytes, int group, final long refs[]) {
					DumpClass dc = DumpClass.get(classAddr);
					if (!includeReferences && dc.isReference())
						return;
					// The size is rebuilt as instanceSize + 12 instead of using the recorded
					// bytes: instanceSize 8 gives 20, rounded to 24.
					bytes = dc.instanceSize + 12;
					int sz = roundup(bytes);
					Integer classId = (Integer)DumpClass.strings.get(dc.name);
					if (is64Bit) {
						addr -= baseAddress;
					}
					listener.objectDump((int)addr, classId.intValue(), 0, sz, convertRefs(refs));
				}
			
				public void objectArrayDump(long addr, long classAddr, int bytes, int group, final long refs[], int id) {
					DumpClass dc = DumpClass.get(classAddr);
					// The size is 12 plus the last argument times 4: a value of 10 gives 52,
					// rounded to 56.
					bytes = 12 + (id << 2);
					int sz = roundup(bytes);
					Integer classId = (Integer)DumpClass.strings.get(dc.name);
					if (is64Bit) {
						addr -= baseAddress;
					}
					listener.objectArrayDump((int)addr, classId.intValue(), 0, sz, convertRefs(refs));
				}

				public void objectArrayDump(long addr, long classAddr, int bytes, int group, final long refs[]) {
					throw new Error("impossible");
				}
				
				public void classDump(long addr, long superclassAddr, String clname, int instanceSize, int constantCount, int staticCount, final long refs[]) {
					// The class is looked up by its own address from the first pass, and its size
					// is always reported as 304.
					DumpClass dc = DumpClass.get(addr);
					Integer classId = (Integer)DumpClass.strings.get(dc.name);
					if (is64Bit) {
						addr -= baseAddress;
					}
					listener.classDump((int)addr, classId.intValue(), 0, 304, convertRefs(refs));
				}
			
				public void primitiveArrayDump(long addr, int arrayType, int arraySize, int bytes, int group) {
					// The element width is 1 << (arrayType & 3): arrayType 10 with 5 elements
					// gives 12 + 20 = 32, rounded to 40. arrayType is passed on as the class id.
					bytes = 12 + (arraySize << (arrayType&3)) ;
					int sz = roundup(bytes);
					if (is64Bit) {
						addr -= baseAddress;
					}
					listener.primitiveArrayDump((int)addr, arrayType, 0, sz);
				}
			}
		);
	}
	
	
	/**
	 * Class table keyed by the low 32 bits of the class address. Both maps are static; classes
	 * accumulate across every file parsed in the process, and strings is rebuilt on each second pass.
	 */
	static class DumpClass {
		/**
		 * Both addresses are cut to 32 bits, the same as the keys in classes.
		 */
		int    address;
		int    superAddress;
		String name;
		int    instanceSize;
		
		/**
		 * Filled in lazily by isReference from superAddress.
		 */
		DumpClass superClass;
		
		static HashMap classes = new HashMap();
		static HashMap strings = new HashMap();
		
		DumpClass(int addr, int superAddress, String name, int instanceSize) {
			this.address = addr;
			this.superAddress = superAddress;
			this.name = name;
			this.instanceSize = instanceSize;
		}
		
		static void put(long addr, long superAddress, String name, int instanceSize) {
			classes.put(
				new Integer((int)addr),
				new DumpClass((int)addr, (int)superAddress, name, instanceSize)
			);
		}
		
		static void foundClass(long address) {
			Object o = classes.get(new Integer((int)address));
			if (o == null) {
				DumpClass d = new DumpClass((int)address, 0, "unknown class 0x" + Integer.toHexString((int)address), 0);
				classes.put(new Integer((int)address), d);
			}
		}
		
		static DumpClass get(long address) {
			return (DumpClass)classes.get(new Integer((int)address));
		}
		
		/**
		 * Walks the superclass chain and caches each link. A class counts when it, or an ancestor,
		 * is named java/lang/ref/Reference and has a resolvable superclass. For example,
		 * WeakReference goes to Reference, whose superclass is Object, so the result is true,
		 * while Object (superAddress 0) gives false.
		 */
		boolean isReference() {
			if (superClass == null) {
				if (superAddress != 0) superClass = get(superAddress);
			}
			if (superClass == null) return false;
			if (name.equals("java/lang/ref/Reference")) return true;
			return superClass.isReference();
		}
	}
}
