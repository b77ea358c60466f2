package com.ibm.jvm.ras.findroots.explorer;

import com.ibm.jvm.ras.findroots.HeapdumpReader;
import com.ibm.jvm.ras.findroots.PortableHeapDumpListener;
import com.ibm.jvm.ras.util.NumberStream;

import javax.swing.ProgressMonitor;

/**
 * Reads a portable heap dump through HeapdumpReader and hands each record to a
 * BinaryHeapDumpListener the way Explorer reads its arguments: the last int of objectDump and
 * classDump is the ref count, the 4th of classDump the instance size, the 2nd and 3rd of
 * primitiveArrayDump the type and length. The refs stream is rewound and holds only non-null refs.
 * The whole file is parsed in the constructor.
 */
public class BinaryHeapDumpReader implements PortableHeapDumpListener {

  BinaryHeapDumpListener handler;
  NumberStream refStream = new NumberStream(false);

  public BinaryHeapDumpReader(BinaryHeapDumpListener handler, String filename, ProgressMonitor monitor) {
    this.handler = handler;
    try {
      new HeapdumpReader(filename).parse(this);
    } catch (Exception e) {
      throw new Error("Unexpected exception: " + e);
    }
  }

  NumberStream refs(long[] refs) {
    refStream.clear();
    for (int i = 0; i < refs.length; i++) refStream.writeLong(refs[i]);
    refStream.rewind();
    return refStream;
  }

  public void objectDump(long address, long classAddress, int flags, int size, long[] refs) {
    handler.objectDump(address, classAddress, 0, 0, refs(refs), refs.length);
  }

  public void objectArrayDump(long address, long classAddress, int flags, int size, long[] refs, int length) {
    handler.objectArrayDump(address, classAddress, 0, 0, refs(refs), refs.length);
  }

  public void objectArrayDump(long address, long classAddress, int flags, int size, long[] refs) {
    objectArrayDump(address, classAddress, flags, size, refs, refs.length);
  }

  public void classDump(long address, long superAddress, String name, int instanceSize, int fieldOffsetSize, int fieldCount, long[] refs) {
    handler.classDump(address, superAddress, name, instanceSize, 0, 0, refs(refs), refs.length);
  }

  public void primitiveArrayDump(long address, int type, int length, int flags, int size) {
    handler.primitiveArrayDump(address, type, length, 0, 0);
  }
}
