/*
 * Gathers statistics about Java heap records as HeapdumpContentHandler callbacks arrive. It counts
 * records by kind and sums two byte-size estimates: oldsize from the header layout in calcOldSize,
 * and newsize from a more compact per-record layout. Each counted callback ends by storing its id
 * in lastid, so gapSize and calcOldSize measure the distance from the previous record and the
 * totals depend on callback order. Instance and object-array callbacks read the word at id+4 from
 * the AddressSpace, and instances also read the word at id-4. The address-only overloads, error,
 * log and addEdge ignore their input.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.findroots.HeapdumpContentHandler;

/**
 * Gather up some stats about java heap data
 */
class StatHandler implements HeapdumpContentHandler {
    // info for the current address space
    AddressSpace space;
    int strings, objects, classes, objectarrays, primarrays;

    int lastid;

    int smallrefs, mediumrefs, largerefs;
    int smallid, mediumid, largeid;
    int smallsize, mediumsize, largesize;
    /**
     * refcounts[n] counts instances with exactly n references for n up to 6; index 7 collects
     * every instance with 7 or more.
     */
    int[] refcounts;

    int cachehits, cachemisses;
    int fithits, fitmisses;

    int oldsize, newsize;

    int hashed;

    // stats for the entire heap
    static int totalstrings, totalobjects, totalclasses, totalobjectarrays, totalprimarrays;
    static int totalsmallrefs, totalmediumrefs, totallargerefs;
    static int totalsmallid, totalmediumid, totallargeid;
    static int totalsmallsize, totalmediumsize, totallargesize;

    static int[] totalrefcounts = new int[8];

    static int totalcachehits, totalcachemisses;
    static int totalfithits, totalfitmisses;

    static int totaloldsize, totalnewsize;

    static int totalhashed;


    StatHandler(AddressSpace space) {
        refcounts = new int[8];
        this.space = space;
    }

    /**
     * Holds the three most recent non-String class names, replaced round-robin through cacheidx;
     * instanceDump compares entries by reference identity, so a hit needs the same String
     * instance.
     */
    String[] classcache = { "", "", "" };
    int cacheidx;

    /**
     * Estimates header bytes. The tag's low nibble is the record kind (callers pass 1 instance, 2
     * class, 3 object array, 5 primitive array), and no refs marks a leaf with no superclass slot.
     * The gap from lastid, len and the ref count pick 1-, 2- or 4-byte fields. E.g. gap 10, len 40
     * and two refs within Short.MAX_VALUE give 3, +1 superclass, +2 lock word, +2*2 refs = 10.
     */
    int calcOldSize(int id, int tag, int[] refs, int len) {
	int USE_BYTE_SIZES = 0x80;
	int USE_SHORT_SIZES = 0x40;
	int USE_SHORT_REFS = 0x20;
	int IS_LEAF = 0x10;
	int TAG_MASK = 0xf;

	int headersize = 0;
	int numrefs = (refs == null) ? 0 : refs.length;
	id &= 0xffffffffL;
	if (numrefs == 0) {
	    tag |= IS_LEAF;
	} else {
	    boolean useshort = true;
	    for (int i=0; i<numrefs; i++) {
		int refid = refs[i];
		if (Math.abs(refid - id) > Short.MAX_VALUE) useshort = false;
	    }
	    if (useshort) tag |= USE_SHORT_REFS;
	}
	int gap = id - lastid;
	if (Math.abs(gap) < 128 && len < 256 && numrefs < 256) {
	    tag |= USE_BYTE_SIZES;
	    headersize++;  // short
	    headersize++;  // size of object or array
	    headersize++;  // reference / field count
	    if ((tag & IS_LEAF) == 0) headersize++; // superclass
		
	} else if (Math.abs(gap) < 32768 && len < 65536 && numrefs < 65536) {
	    tag |= USE_SHORT_SIZES;
	    headersize++;  // short
	    headersize += 2;  // size of object or array
	    headersize += 2;  // reference / field count
	    if ((tag & IS_LEAF) == 0) headersize += 2; // superclass
	} else {
	    headersize++;  // short for tag and flags
	    headersize += 4;  // size of object or array
	    headersize += 4;  // reference / field count
	    if ((tag & IS_LEAF) == 0) headersize += 4; // superclass
	}
	if ((tag & TAG_MASK) == 5) { // primitive array
	    headersize += 1; //  prim type
	} else {
	    headersize += 2; // lock word
	}
	for (int i=0; i<numrefs; i++) {
	    if ((tag & USE_SHORT_REFS) == 0) {
		headersize += 4;
	    } else {
		headersize += 2;
	    }
	}
	return headersize;
    }

    /**
     * Gives bytes per reference: the largest distance from id to any reference, divided by 8 by
     * the shift, fits in 1, 2 or 4 bytes; a ref 2000 away gives 250, so 2. An empty array gives 1,
     * which callers multiply by zero.
     */
    int refsSize(int id, int[] references) {
	int biggestgap = 0;
	for (int i=0; i<references.length; i++) {
	    if (Math.abs(references[i] - id) > biggestgap) {
		biggestgap = Math.abs(references[i] - id);
	    }
	}
	biggestgap >>= 3;
	if (biggestgap < 128) return 1;
	if (biggestgap < 32768) return 2;
	return 4;
    }

    int gapSize(int id) {
	int gap = Math.abs(id - lastid);
	if (gap < 128) return 1;
	if (gap < 32768) return 2;
	return 4;
    }

    /**
     * Returns 4 when bit 0x4 of the word at id+4 is set, else 0; a failed read also counts as 4.
     */
    int hashcodeLength(int id) {
	try {
	    int locknflags = space.readInt(id + 4);
	    if ((locknflags & 0x4) == 0x4) {
		return 4;
	    } else {
		return 0;
	    }
	} catch (Exception ex) {
	    return 4;
	}
    }


    public void instanceDump(int id, String className, int[] references, int len) {
	// fits means the smallest record form applies; a hash flag, a negative word at id-4, a 4-byte
	// gap, more than 3 refs or a class cache miss clears it.
	boolean fits = true;
	int osize = calcOldSize(id, 1, references, len);
	try {
	    int locknflags = space.readInt(id + 4);
	    if ((locknflags & 0x4) == 0x4) {
		hashed++;
		fits = false;
	    } else {
		int link = space.readInt(id - 4);
		if (link < 0) {
		    hashed++;
		    fits = false;
		}
	    }
	} catch (Exception ex) {
	    System.out.println("unexpected exception: " + ex);
	}
	oldsize += osize;
	objects++;
	int gapSize = gapSize(id);
	if (gapSize == 1) {
	    smallid++;
	} else if (gapSize == 2) {
	    mediumid++;
	} else {
	    largeid++;
	    fits = false; // can't make it fit
	}
	// Reference width is tallied only for 1 to 6 references; larger counts go only into the last
	// bucket.
	if (references.length < (refcounts.length - 1)) {
	    refcounts[references.length]++;
	    if (references.length > 0) {
		int refsSize = refsSize(id, references);
		if (refsSize == 1) {
		    smallrefs++;
		} else if (refsSize == 2) {
		    mediumrefs++;
		} else {
		    largerefs++;
		}
	    }			
	} else {
	    refcounts[refcounts.length - 1]++;
	}					
	if (references.length > 3) fits = false;
	// Strings skip the class cache and do not clear fits in this branch.
	if (className.equals("java/lang/String")) {
	    strings++;
	} else {
	    boolean hit = false;
	    for (int i=0; i<3; i++) {
		if (classcache[i] == className) {
		    hit = true;
		    break;
		}
	    }
	    if (hit) {
		cachehits++;
	    } else {
		cachemisses++;
		classcache[cacheidx++ % 3] = className;
		fits = false;
	    }
	}
	if (fits) {
	    fithits++;
	    // E.g. gap 1 and two refs of 1 byte each give 1+1+2 = 4 bytes.
	    newsize = newsize + 1 + gapSize + refsSize(id, references) * references.length;
	} else {
	    fitmisses++;
	    // Non-fitting records with a 1- or 2-byte gap, under 8 refs and no hash flag add 4 bytes;
	    // the rest add a further byte, the hash length and 2 more bytes.
	    if (gapSize <= 2 && references.length < 8 && hashcodeLength(id) == 0) {
		newsize = newsize + 1 + gapSize + 4 + refsSize(id, references) * references.length;
	    } else {
		newsize = newsize + 2 + gapSize + 4 + hashcodeLength(id) + 2 + refsSize(id, references) * references.length;
	    }
	}
	lastid = id;
    }

    public void instanceDump(int address, int classAddress, int[] references) {
	// no-op here
    }

    public void classDump(int id, String className, int[] references, int len) {
	int osize = calcOldSize(id, 2, references, len);
	oldsize += osize;
	// Class records also count the name plus 2 bytes in the old size; the new size is 2 + gap + 4
	// + name + 1 + refs.
	oldsize += (className.length() + 2);
	newsize++;
	newsize++;
	newsize += gapSize(id);
	newsize += 4;
	newsize += className.length() + 1;
	newsize += refsSize(id,  references) * references.length;
	classes++;
	lastid = id;
    }

    public void classDump(int address, int superAddress, String name, int instanceSize, int[] refs) {
	// no-op here
    }

    public void objectArrayDump(int id, String className, int[] references, int len) {
	int osize = calcOldSize(id, 3, references, len);
	oldsize += osize;
	// New size is 2 + gap + 4 + hash length + 2 + refs.
	newsize++;
	newsize++;
	newsize += gapSize(id);
	newsize += 4;
	newsize += hashcodeLength(id);
	newsize += 2;
	newsize += refsSize(id,  references) * references.length;
	objectarrays++;
	lastid = id;
    }

    public void objectArrayDump(int address, int classAddress, int[] references) {
	// no-op here
    }

    public void primitiveArrayDump(int id, int type, int len) {
	int osize = calcOldSize(id, 5, null, len);
	oldsize += osize;
	primarrays++;
	int gapSize = gapSize(id);
	// Uses three tiers: 3 bytes for a 1-byte gap and len under 256, 5 for a gap of at most 2 bytes
	// and len under 65536 (so a 1-byte gap with len 300 lands here), 9 otherwise.
	if (gapSize == 1 && len < 256) {
	    smallsize++;
	    newsize += 3;
	} else if (gapSize <= 2 && len < 65536) {
	    mediumsize++;
	    newsize += 5;
	} else {
	    largesize++;
	    newsize += 9;
	}
	lastid = id;
    }

    public void error(String s) {
	// no-op here
    }

    public void log(String s) {
	// no-op here
    }

    public void addEdge(int from, int to) {
	// no-op here
    }
}
