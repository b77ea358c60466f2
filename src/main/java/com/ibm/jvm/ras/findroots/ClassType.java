/*
 * Interns one ClassType for each wrapped ObjectType in classMap, with staticKey as the lookup
 * probe. Unlike the other kinds, add updates no counter.
 */
package com.ibm.jvm.ras.findroots;

class ClassType extends ObjectType {
   ObjectType objType;
   static ClassType staticKey = new ClassType(null);

   ClassType(ObjectType newObjType) {
     objType = newObjType;
     }

   static ClassType add(ObjectType newObjType) {
     staticKey.objType = newObjType;
     ClassType ct = (ClassType)classMap.get(staticKey);
     if (ct == null) {
       ct = new ClassType(newObjType);
       classMap.put(ct, ct);
       }
     return ct;
     }

   static ObjectType get(ObjectType newObjType) {
     staticKey.objType = newObjType;
     return ((ObjectType)classMap.get(staticKey));
     }

  public int hashCode() {
    // Adding 1 keeps this hash apart from the wrapped type's own hash. Equality compares the
    // wrapped type by identity, so it relies on those types being interned.
    return objType.hashCode() + 1;
    }

  public boolean equals(Object that) {
    if (that instanceof ClassType) {
      return objType == ((ClassType)that).objType;
      }
    return false;
    }

  public String toString() {
    return "class " + objType;
    }

   }
