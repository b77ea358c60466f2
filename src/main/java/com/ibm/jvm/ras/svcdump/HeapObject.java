/*
 * Wraps an object address in the heap and reads its contents from the address space. The word
 * before the address gives the chunk size, instance fields start 8 bytes past the address, and the
 * class is looked up once and cached. Reference fields and children come back as new wrappers,
 * while reachability counts and depth-first walks with a HeapVisitor are handed to the Heap. Read
 * failures are rethrown as unchecked Errors.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.findroots.HeapdumpContentHandler;

import java.util.BitSet;

public class HeapObject extends Base {
    Heap heap;
    HeapClass cl;
    int address;

    public HeapObject(Heap heap, int address) {
        this.heap = heap;
        this.address = address;
    }

    public int getChunkSize() {
        try {
            // The mask clears the low three and top two bits, so the size is a multiple of 8; a
            // word of 0x31 gives 48.
            return heap.space.readInt(address-4) & 0x3ffffff8;
        } catch (Exception e) {
            throw new Error("Problem reading object: " + e);
        }
    }
    
    public int getAddress() {
	return address;
    }
    
    public Object getField(String name) {
	return getField(getHeapClass().getField(name));
    }

    public int getIntField(HeapField field) {
        try {
            // Field offsets count from the start of field data, 8 bytes past the object address.
            return heap.space.readInt(address+8+field.offset);
        } catch (Exception e) {
            throw new Error("Problem reading object: " + e);
        }
    }
    
    public long getLongField(HeapField field) {
        try {
	    return heap.space.readLong(address+8+field.offset);
        } catch (Exception e) {
            throw new Error("Problem reading object: " + e);
        }
    }
    
    public Object getField(HeapField field) {
	// Narrow types are read as a full int and then cast, D and J read 8 bytes, and any other type
	// letter throws Error.
	switch (field.type) {
	case 'B' :
	    	return new Byte((byte) getIntField(field));

	case 'C' :
	    	return new Character((char) getIntField(field));

	case 'D' :
	    return new Double(Double.longBitsToDouble(getLongField(field)));

	case 'F' :
	    return new Float(Float.intBitsToFloat(getIntField(field)));
	    
	// Got arbitrary Object, its null or not.
	case 'L' :
	case '[' :
	    int intField = getIntField(field);
	    // A zero reference means null; otherwise the target address is wrapped without checking
	    // that it holds an object.
	    return intField != 0 ? new HeapObject(heap, intField) : null;

	case 'S' :
	    return new Short((short) getIntField(field));
	    
	// Turn ints into booleans.
	case 'Z' :
	    return new Boolean(getIntField(field) != 0);

	case 'I' :
	    return new Integer(getIntField(field));

	case 'J' :
	    return new Long(getLongField(field));

	default :
	    throw new Error(
		"Cannot yet handle type: "+field.type);
	}
    }

    public HeapClass getHeapClass() {
	if (cl == null) {
	    try {
		cl = heap.jvm.getObjectClass(address);
	    } catch (Exception e) {
		throw new Error("Uh oh: " + e);
	    }
	}
	return cl;
    }
    
    public int numberOfReachableObjects() {
	return heap.numberOfReachableObjects(address);
    }
    
    public int numberOfReachableObjects(BitSet omit) {
	return heap.numberOfReachableObjects(address, omit);
    }
    
    public Object depthFirstSearch(HeapVisitor visitor) {
	return heap.depthFirstSearch(address, visitor);
    }
    
    public HeapObject[] getChildren() {
	// The anonymous handler can only reach final locals, so it writes its result through this
	// holder.
	class Holder {
	    HeapObject[] refs;
	}
	final Holder holder = new Holder();
	try {
	    // The handler keeps the references from whichever String-named dump callback fires last;
	    // the int-named overloads are ignored, and if no recording callback fires, null is
	    // returned.
	    heap.jvm.processObject(
		address,
		getChunkSize() - 4,
		new HeapdumpContentHandler() {
		    HeapObject[] getChildren(int[] refs) {
			HeapObject[] result = new HeapObject[refs.length];
			for (int i = 0; i < refs.length; i++) {
			    result[i] = new HeapObject(heap, refs[i]);
			}
			return result;
		    }

		    public void instanceDump(int id, String name, int[] refs, int length) {
			holder.refs = getChildren(refs);
		    }
		    public void instanceDump(int id, int name, int[] refs) {}
		    public void classDump(int id, String name, int[] refs, int length) {
			holder.refs = getChildren(refs);
		    }
		    public void classDump(int id, int name, String string, int length, int[] refs) {}
		    public void objectArrayDump(int id, String name, int[] refs, int length) {
			holder.refs = getChildren(refs);
		    }
		    public void objectArrayDump(int id, int name, int[] refs) {}
		    public void error(String msg) {
			throw new Error(msg);
		    }
		    public void log(String msg) {}
		    public void primitiveArrayDump(int id, int name, int length) {
			// Primitive arrays don't have other heap objects in them
			holder.refs = new HeapObject[0];
		    }
		    public void addEdge(int from, int to) {}
		},
		true);
	} catch (Exception e) {
	    throw new Error("unexpected error: " + e);
	}
	return holder.refs;
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof HeapObject)) return false;
        // Identity is the address alone, matching hashCode, so separate wrappers of one address
        // compare equal.
        return ((HeapObject) o).address == address;
    }

    public int hashCode() {
        return address;
    }
    
    public boolean isString() {
	return getHeapClass().isJavaLangString();
    }
    
    public String toString() {
	try {
	    // String objects print their contents; any failure, including an Error from class lookup,
	    // falls back to the superclass toString.
	    return
		isString() ?
		    heap.space.readStringObject(address) :
		    getHeapClass().toString() + "@" + hex(address);
	} catch (Throwable e) {
	    return super.toString();
	}
    }
}
