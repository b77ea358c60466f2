/*
 * Writes the memory-map, memory and loaded-list sections of SDFF output, using a list of segments
 * and the input core file. Each method follows the same pattern: it notes the file position,
 * writes a header or a length placeholder, writes the body and a -1 terminator, then passes the
 * start position to printLength.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SDFFMemoryMap
{

  // a vector of Segments
   public Vector segments = new Vector(50);

  public SDFFMemoryMap()
  {
  }

  public SDFFMemoryMap(DvFileReader input, SDFFDump sdffDump) throws IOException
  {

  }

  public void printSdff(Sdff o) throws IOException
  {
    long offset = o.getFilePointer();

    new SdffStd(SdffConstants.SEGMENT_Sdffmmap, SdffConstants.VERSION1_0_0).printSdff(o);

    Enumeration e = segments.elements();

    while(e.hasMoreElements())
    {
      Segment s = (Segment)(e.nextElement());
      s.printSdff(o);
    }
    o.writeLong(-1L);
    
    o.printLength(offset);
  }

  public void printMemory(Sdff o, DvFileReader input) throws IOException
  {
    SDFFClock cl = new SDFFClock("Copying dump data ... ", 10);

    long offset = o.getFilePointer();

    new SdffStd(SdffConstants.SEGMENT_Sdffmem, SdffConstants.VERSION1_0_0).printSdff(o);

    // Called after the memory header is written and before any core byte is copied.
    o.fixupMap();

    // Get the core out

    input.setPos(0);

    final int bufSize = 32768;
    long lenCounter = input.core.length();
    byte[] copyBuff = new byte[bufSize];

    while (lenCounter > 0)                  /* copy the whole core file in chunks */
    {
      // The last chunk gets a buffer sized to just the remainder. For example, a core of 70000
      // bytes is copied as 32768, 32768 and 4464.
      if (lenCounter < bufSize)
        copyBuff = new byte[(int)lenCounter];
      lenCounter -= copyBuff.length;

      input.read(copyBuff);
      o.write(copyBuff);
      cl.tick();
    }

    o.writeLong(-1L);

    o.printLength(offset);
    System.err.print('\n');
  }

  public void printLoaded(Sdff o) throws IOException
  {
    DvUtils.trace("Printing Loaded", 0, false);
    o.align(4);

    long offset = o.getFilePointer();

    // Placeholder in the length slot, which SDFFLoaded.loadFromFile reads first.
    o.writeLong(0L);

    String s1 = "LOADED  ";
    o.writeBytes(s1);

    Enumeration e = segments.elements();

    while(e.hasMoreElements())
    {
      Segment self = (Segment)(e.nextElement());
      // Only segments with moduleType 1 are listed.
      if (self.moduleType == 1)
        self.printSdffLoaded(o);
    }
    // Write terminating -1 for this sub-segment
    o.writeLong(-1L);
    // The -1 written just before this call is what SDFFLoaded.loadFromFile reads as no metadata.
    o.printLength(offset);
  }
}
