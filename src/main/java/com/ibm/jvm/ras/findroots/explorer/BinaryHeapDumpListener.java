/*
 * Callbacks for the record kinds of a binary heap dump, each given the record's address, size and
 * flags; objects, object arrays and classes also get their references as a NumberStream.
 */
package com.ibm.jvm.ras.findroots.explorer;

import com.ibm.jvm.ras.util.NumberStream;

public interface BinaryHeapDumpListener {
  void objectDump(long address, long classAddress, int size, int loadIndex, NumberStream refs, int flags);
  void objectArrayDump(long address, long classAddress, int size, int linearIndex, NumberStream refs, int flags);
  void classDump(long address, long superAddr, String name, int loadIndex, int flags, int size, NumberStream refs, int linearIndex);
  void primitiveArrayDump(long address, int size, int flags, int type, int linearIndex);
}
