/*
 * Interns primitive-array types by element type and length in ObjectType.classMap. add and get
 * reuse the one staticKey for each probe, and add builds a new instance only on a miss. Every
 * constructor call, staticKey's included, also takes a slot in ObjectType.classes.
 */
package com.ibm.jvm.ras.findroots;

class PrimitiveArrayType extends ObjectType {
	int arrayType, length;
	static PrimitiveArrayType staticKey = new PrimitiveArrayType(0,0);

	PrimitiveArrayType(int t, int l) {
		set(t, l);
	}

	void set(int t, int l) {
		arrayType = t;
		length = l;
	}

	static void add(int t, int l) {
		staticKey.set(t, l);
		PrimitiveArrayType pat = (PrimitiveArrayType)classMap.get(staticKey);
		if (pat == null) {
			pat = new PrimitiveArrayType(t,l);
			classMap.put(pat, pat);
			totalPrimArrays++;
		} else {
			totalPrimArrayCacheHits++;
		}
	}

	static ObjectType get(int t, int l) {
		staticKey.set(t, l);
		return (ObjectType)classMap.get(staticKey);
	}

	public int hashCode() {
		// Type 5 with length 10 hashes to 5 | 160 = 165.
		return arrayType | (length<<4);
	}

	public boolean equals(Object o) {
		if (o instanceof PrimitiveArrayType) {
			PrimitiveArrayType pat = (PrimitiveArrayType)o;
			return arrayType == pat.arrayType && length == pat.length;
		} else return false;
	}

	public String toString() {
		return "primitive array " + arrayType + " " + length;
	}
}
