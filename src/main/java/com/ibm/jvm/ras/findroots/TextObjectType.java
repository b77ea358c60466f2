package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.MutableString;

/**
 * A subclass of ObjectType to represent non-arrays
 */
class TextObjectType extends ObjectType {
    String className;

    /**
     * Create a Class
     */
    TextObjectType(String name) {
	this.className = name;
    }

    /** 
     * Add a new type to our class map.
     */
    static TextObjectType addType(MutableString name) {
	// The lookup key is the MutableString itself, so matching relies on MutableString's own
	// hashCode and equals.
	TextObjectType cl = (TextObjectType) classMap.get(name);

	if (cl == null) {
	    // The stored key is the clone, not the caller's object.
	    name = (MutableString) name.clone();
	    cl = new TextObjectType(name.toString());
	    classMap.put(name, cl);
	    totalClasses++;
	}
	return cl;
    }

    /** 
     * Find a type in our class map.
     * @return the TextObjectType, or null if it's not been added.
     */
    static ObjectType get(MutableString name) {
	return (ObjectType) classMap.get(name);
    }

    public String toString() {
	return className;
    }
}
