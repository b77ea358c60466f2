/*
 * Keeps a static registry of class name and instance size by class address. put always replaces
 * the entry. foundClass adds a placeholder named from the hex address with size 0 only when no
 * entry exists, so a later put overwrites it. get returns null for addresses never seen.
 */
package com.ibm.jvm.ras.findroots;

import java.util.HashMap;

class DumpClass {
  long address;
  String name;
  int instanceSize;
  static HashMap classes = new HashMap();
  
  DumpClass(long address, String name, int instanceSize) {
    this.address = address;
    this.name = name;
    this.instanceSize = instanceSize;
    }
    
  static void put(long address, String name, int instanceSize) {
    classes.put(new Long(address), new DumpClass(address, name, instanceSize));
    }
    
  static void foundClass(long address) {
    DumpClass dc = (DumpClass)classes.get(new Long(address));
    if (dc == null) {
      dc = new DumpClass(address, "unknown class 0x" + Long.toHexString(address), 0);
      classes.put(new Long(address), dc);
      }
    }
    
  static DumpClass get(long address) {
    return (DumpClass)classes.get(new Long(address));
    }    
  }
