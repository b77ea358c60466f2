package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.MutableString;

/**
 * A subclass of ObjectType to represent arrays
 */
class TextObjectArrayType extends ObjectType {
    MutableString className;
    int numRefs;

    /**
     * Shared probe key: add and get both overwrite its fields, so a lookup allocates nothing, and
     * its contents hold only until the next call.
     */
    static TextObjectArrayType staticKey = new TextObjectArrayType(null, 0);

    /**
     * Create a Class
     */
    TextObjectArrayType(MutableString name, int numRefs) {
        set(name, numRefs);
    }

    /**
     * Change contents of a key
     */
    void set(MutableString name, int numRefs) {
        this.className = name;
        this.numRefs = numRefs;
    }

    /** 
     * Add a new array to our class map, unless a matching one is already there.
     * @param name the name of the array type
     * @param numRefs the number of references
     */
    static void add(MutableString name, int numRefs) {
	// The probe holds the caller's name object itself, and the entry is compared through hashCode
	// and equals below.
	staticKey.set(name, numRefs);
	TextObjectArrayType cl = (TextObjectArrayType) classMap.get(staticKey);

	if (cl == null) {
	    // Only the entry kept in the map takes a clone; the probe key never goes into the map.
	    name = (MutableString) name.clone();
	    cl = new TextObjectArrayType(name, numRefs);
	    classMap.put(cl, cl);
	    totalObjectArrays++;
	} else {
	    totalObjectArrayCacheHits++;
	}
    }


    /** 
     * Find an array type in our class map.
     * @param name the name of the array type
     * @param numRefs the number of references
     * @return the matching type, or null if it's not been added
     */
    static ObjectType get(MutableString name, int numRefs) {
	staticKey.set(name, numRefs);
	ObjectType cl = (ObjectType) classMap.get(staticKey);

	return cl;
    }

    public int hashCode() {
	// Name and numRefs both feed the hash and equality, so one name with different numRefs gives
	// separate entries.
	return className.hashCode() ^ numRefs;
    }

    public boolean equals(Object o) {
	if (o instanceof TextObjectArrayType) {
	    TextObjectArrayType other = (TextObjectArrayType)o;
	    return className.equals(other.className) && numRefs == other.numRefs;
	}
	return false;
    }

    public String toString() {
	return "array of " + className;  
    }
}
