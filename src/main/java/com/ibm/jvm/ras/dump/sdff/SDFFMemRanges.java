/*
 * Reads memory-range entries from a section laid out as a standard header, then 64-byte entries,
 * then a trailing long. countThem works out how many entries fit before the metadata, or before
 * the trailing long when there is no metadata. loadFromFile fills one object from the entry at a
 * given index. Callers pass in the array of ranges built so far, so that a range that is
 * contiguous with the previous one in both address and file offset can be merged into it.
 */
package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvMemRanges;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SDFFMemRanges extends DvMemRanges
{

  protected long as_id;
  private long spare;
  private long start_address;
  protected long memory_length;
  /**
   * File offset of the range's data as read from the entry; it is compared with the previous
   * range's offset when merging.
   */
  private long offset;
  private long flags1;
  private long flags2;
  private long flags3;

  // Each range entry after the SdffStd header:
  // AS_id            8
  // spare            8
  // start_address    8
  // memory_length    8
  // offset           8
  // flags            24
  public SDFFMemRanges()
  {
  }

  public DvAddress addressStart()
  {
    SDFFAddress a = new SDFFAddress();
    a.setAddress(start_address);
    return a;
  }

  public long length()
  {
    return memory_length;
  }

  public byte[] getMetadata()
  {
    return null;
  }

  public long getOffset()
  {
    return offset;
  }

  /**
   * Entry size in bytes: eight longs, namely id, spare, start, length, offset and three flag
   * longs.
   */
  public static int getSize(){ return 64; }
  public static int countThem(long contentsOffset, long contentsLength, RandomAccessFile raf)
  {
    DvUtils.writetoTrace("Entry SDFFMemRanges:countThem - offset = " + contentsOffset + "  length= " + contentsLength);

    int bytesLeft = 0;
    // The last long of the contents holds the file position of the metadata, or a non-positive
    // value when there is none.
    long whereToLook = contentsOffset + contentsLength - 8;
    byte[] metadata_offset;
    boolean checkMetadata = true;


      try
      {
        /* First check that we have some metadata - get pointer to metadata from end of segment..
         */

        raf.seek(whereToLook);
        whereToLook = raf.readLong();

        if(0 < whereToLook)
        {
          /* Checks the metadata eyecatcher - checks are in place so that we can continue if
           * an incorrect eyecatcher is found
           */
          metadata_offset = new byte[8];
          raf.seek(whereToLook);
          raf.read(metadata_offset, 0, metadata_offset.length);
          // A mismatched eyecatcher is only traced; the position is still treated as the start of
          // the metadata.
          if (!(new String(metadata_offset,"ASCII").equals(SdffConstants.SEGMENT_Eye_SdffMeta)))
          {
            DvUtils.trace( "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n"
                         + "!!! SDFFMemRanges:countThem      !!!\n"
                         + "!!! METADATA Eyecatcher not nice !!!\n"
                         + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", 0, true);
            // We'll stick with checkMetadata = true
          } // end if
        }
        else
          checkMetadata = false; // No Metadata
      }
      catch (IOException ioe)
      {
        System.out.println("!!!!! IOEXception out of SDFFMemRanges:countThem");
        checkMetadata = false;
      }

      // With metadata, the entries end at its position; without it, they end at the trailing long.
      // For example, contents at 1000 with length 400, header size H and metadata at 1300 leave
      // 400 - H - 100 bytes, against 400 - H - 8 without metadata.
      if (checkMetadata)
        bytesLeft = (int)(contentsLength - SdffStd.getSize()) - (int)(contentsOffset+contentsLength - whereToLook);
      else
        bytesLeft = (int)(contentsLength - SdffStd.getSize() - 8);

      // Integer division drops any partial entry, so 200 bytes give 3 entries.
      int toReturn = bytesLeft/getSize();

      DvUtils.writetoTrace("Exit SDFFMemRanges:countThem - count = " + toReturn);


    return toReturn;
  }

  public void loadFromFile(long contentsOffset, long contentsLength, RandomAccessFile raf, int index, int currentIndex, SDFFMemRanges[] me)
  {
      // Entries are fixed size, so entry 3 starts 192 bytes past the header.
      long position = contentsOffset + SdffStd.getSize() + (index * getSize());

      try
      {
        raf.seek(position);
        as_id = raf.readLong();
        spare = raf.readLong();
        start_address = raf.readLong();
        memory_length = raf.readLong();

        offset = raf.readLong();
        boolean concat = false;

        // Merge with the previous range when this one directly follows it
        if (index>0 && currentIndex>0)
        {
            // For example, a previous range at address 0x1000 with length 0x200 and offset 0x5000
            // absorbs one at address 0x1200 and offset 0x5200 with length 0x100, and becomes 0x300
            // long.
            if (start_address == me[currentIndex-1].start_address + me[currentIndex-1].memory_length
                && offset == me[currentIndex-1].offset + me[currentIndex-1].memory_length )
            {
                concat = true;
                me[currentIndex-1].memory_length += memory_length;
            }
        }

        if (concat)
        {
            // A merged entry is left with length 0 and unread flags, since its bytes are now
            // counted in the previous range.
            memory_length = 0;
        }
        else
        {
            flags1 = raf.readLong();
            flags2 = raf.readLong();
            flags3 = raf.readLong();
        }
      }
      catch (IOException ioe)
      {
        DvUtils.trace( "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n"
                     + "!!! SDFFMemRanges:loadFromFile   !!!\n"
                     + "!!! METADATA Eyecatcher not nice !!!\n"
                     + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", 0, true);
      } // try/catch
      // The trace shows the entry's position in the file, not the range's data offset.
      DvUtils.writetoTrace("Memory range "+index+"address: x" + Long.toHexString(start_address) + "  len: " + memory_length + "  offset: x" + Long.toHexString(position));
  }

}
