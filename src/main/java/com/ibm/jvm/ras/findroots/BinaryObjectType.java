/*
 * Interns class types in classMap, keyed only by class address, with staticKey as a reusable
 * probe. The stored instance is both key and value, so get returns that one instance, or null when
 * the address is absent.
 */
package com.ibm.jvm.ras.findroots;

class BinaryObjectType extends ObjectType {
   long address;
   long superAddress;
   int instanceSize;
   String className;
   static BinaryObjectType staticKey = new BinaryObjectType(0, 0, null, 0);

   BinaryObjectType(long newAddress, long newSuperAddress, String newClassName, int newInstanceSize) {
     address = newAddress;
     superAddress = newSuperAddress;
     className = newClassName;
     instanceSize = newInstanceSize;
     }

   static BinaryObjectType addType(long newAddress, long newSuperAddress, String newClassName, int newInstanceSize) {
     staticKey.address = newAddress;
     BinaryObjectType bot = (BinaryObjectType)classMap.get(staticKey);
     // For an address already present, the stored superclass, name and size are kept and the new
     // values are ignored; setFields is the way to update them.
     if (bot == null) {
       bot = new BinaryObjectType(newAddress, newSuperAddress, newClassName, newInstanceSize);
       classMap.put(bot, bot);
       totalClasses++;
       }
     return bot;
     }

   void setFields(long newSuperAddress, String newClassName, int newInstanceSize) {
     superAddress = newSuperAddress;
     className = newClassName;
     instanceSize = newInstanceSize;
     }

   static ObjectType get(long newAddress) {
     staticKey.address = newAddress;
     return (ObjectType)classMap.get(staticKey);
     }

  public int hashCode() {
    // Only the address counts, matching equals, so entries with the same address but different
    // names are the same key.
    return (int)(address ^ (address >>> 32));
    }

  public boolean equals(Object that) {
    if (that instanceof BinaryObjectType) {
      return (address == ((BinaryObjectType)that).address);
      }
    return false;
    }

  public String toString() {
    return className;
    }

   }
