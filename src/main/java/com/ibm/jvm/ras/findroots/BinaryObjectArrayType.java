/*
 * Interns object array types in the shared classMap, one instance per pair of class address and
 * reference count. staticKey is reused as the lookup probe, so a lookup allocates nothing.
 */
package com.ibm.jvm.ras.findroots;

class BinaryObjectArrayType extends ObjectType {
   long classAddress;
   int numRefs;
   static BinaryObjectArrayType staticKey = new BinaryObjectArrayType(0, 0);

   BinaryObjectArrayType(long newClassAddress, int newNumRefs) {
     set(newClassAddress, newNumRefs);
     }

   void set(long newClassAddress, int newNumRefs) {
     classAddress = newClassAddress;
     numRefs = newNumRefs;
     }

   static void add(long newClassAddress, int newNumRefs) {
     // A new pair is stored as both key and value and counted; a pair already present only counts
     // a cache hit.
     staticKey.set(newClassAddress, newNumRefs);
     BinaryObjectArrayType oat = (BinaryObjectArrayType)classMap.get(staticKey);
     if (oat == null) {
       oat = new BinaryObjectArrayType(newClassAddress, newNumRefs);
       classMap.put(oat, oat);
       totalObjectArrays++;
       }
     else {
       totalObjectArrayCacheHits++;
       }
     }

   static ObjectType get(long newClassAddress, int newNumRefs) {
     staticKey.set(newClassAddress, newNumRefs);
     return (ObjectType)classMap.get(staticKey);
     }

  public int hashCode() {
    // Folds the 64-bit address into 32 bits and mixes in the count. For example, address 0x10 with
    // 2 refs gives 0x10 ^ 0 ^ 2 = 18.
    return (int)(classAddress ^ (classAddress >>> 32) ^ numRefs);
    }

  public boolean equals(Object that) {
    if (that instanceof BinaryObjectArrayType) {
      BinaryObjectArrayType thatType = (BinaryObjectArrayType)that;
      return (classAddress == thatType.classAddress && numRefs == thatType.numRefs);
      }
    return false;
    }

  public String toString() {
    return "object array";
    }

   }
