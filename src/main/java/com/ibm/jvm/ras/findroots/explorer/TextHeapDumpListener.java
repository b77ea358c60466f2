/*
 * Receives each object TextHeapDumpReader parses from a text heap dump: instances, classes and
 * object arrays with their non-null reference addresses and count, and primitive arrays with an
 * element type code.
 */
package com.ibm.jvm.ras.findroots.explorer;

import com.ibm.jvm.ras.util.MutableString;
import com.ibm.jvm.ras.util.NumberStream;

public interface TextHeapDumpListener {
  /**
   * The reader reuses the ref stream and name string for later lines, so read them before
   * returning.
   */
  void instanceDump(long arg64Address, // 0x
                    MutableString instanceClassAddress,
                    NumberStream refAddress4Addresses, int refCount,
                    int instanceSize);

  void classDump(long arg64Address, // 0x
                 MutableString parsed, NumberStream referenced4Addresses,
                 int refCount, int saveLine);

  void objectArrayDump(long arg64Address, // 0x
                       MutableString componentClassAddr, NumberStream refBlock,
                       int refCount, int saveLine);

  void primitiveArrayDump(long arg64Address, int hprofType, int saveLine);
}
