/*
 * Registers the object types met in a dump and finds them again. Every new instance takes the next
 * slot in the shared classes vector, and that index lets get(int) return it. The static add and
 * get overloads pick a subclass by key: a long address or MutableString name for classes, a type
 * and length for primitive arrays, and an address or name with a length for object arrays. Class
 * entries are also passed to ClassType, and get with classFlag true returns that ClassType entry
 * instead of the plain type.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.MutableString;

import java.util.HashMap;
import java.util.Vector;

class ObjectType {
	int index;
	static HashMap classMap = new HashMap();
	static Vector classes = new Vector();
	static int totalClasses;
	static int totalPrimArrays;
	static int totalObjectArrays;
	static int totalPrimArrayCacheHits;
	static int totalObjectArrayCacheHits;


	ObjectType() {
		index = classes.size();
		classes.add(this);
	}

	static ObjectType get(int index) {
		return (ObjectType) classes.elementAt(index);
	}

	//
	// classes
	//

	// add a class identified by its address, with its superclass, name and size
	static void add(long address, long superclass, String name, int size) {
		BinaryObjectType type = BinaryObjectType.addType(address, superclass, name, size);
		type.setFields(superclass, name, size);
		ClassType.add(type);
	}

	// add a class known only by its address
	static void add(long address) {
		BinaryObjectType type = BinaryObjectType.addType(address, 0, null, 0);
		ClassType.add(type);
	}

	static ObjectType get(long address, boolean classFlag) {
		BinaryObjectType bo = (BinaryObjectType)BinaryObjectType.get(address);
		return (classFlag ? ClassType.get(bo) : bo);
	}

	// add a class type by name
	static void add(MutableString name) {
		TextObjectType to = TextObjectType.addType(name);
		ClassType.add(to);
	}

	static ObjectType get(MutableString name, boolean classFlag) {
		TextObjectType to = (TextObjectType)TextObjectType.get(name);
		// A name must be added before it is looked up; otherwise an Error is thrown.
		Assert(to != null);
		return (classFlag ? ClassType.get(to) : to);
	}

	//
	// primitive arrays
	//

	// add a primitive array of a given type
	static void add(int type, int length) {
		PrimitiveArrayType.add(type, length);
	}

	static ObjectType get(int type, int length) {
		return PrimitiveArrayType.get(type, length);
	}

	//
	// object arrays
	//

	static void add(long type, int length) {
		BinaryObjectArrayType.add(type, length);
	}

	static ObjectType get(long type, int length) {
		return BinaryObjectArrayType.get(type, length);
	}

	static void add(MutableString type, int length) {
		TextObjectArrayType.add(type, length);
	}

	static ObjectType get(MutableString type, int length) {
		return TextObjectArrayType.get(type, length);
	}

	static void Assert(boolean b) {
		if (!b) throw new Error("Assert failed!");
	}
}
