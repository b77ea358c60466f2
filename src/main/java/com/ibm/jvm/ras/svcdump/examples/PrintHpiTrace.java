package com.ibm.jvm.ras.svcdump.examples;

import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * Scans the dump for a trace table and confirms it by its two eye-catcher strings. Then prints
 * each record's time, tcb, format string and arguments. Returns after the first confirmed table.
 */
public class PrintHpiTrace {

  public static void main(String[] args) {
    try {
      Dump dump = new Dump(args[0]);
      AddressSpace AddressSpace = dump.getDefaultAddressSpace();

      // scan the dump for the trace header "***J" (0x2a2a2a4a)
      Enumeration pages = AddressSpace.getPages();

      while (pages.hasMoreElements()) {
        Page p = (Page) pages.nextElement();
        int[] data = p.getIntArray();

        for (int i = 0; i < data.length; i++) {
          // check for the trace head 0x2a2a2a4a
          if (data[i] != 0x2a2a2a4a)
            continue;

          // Converts a word index to a byte address: i = 5 gives page address + 20.
          int traceAddr = p.getAddress() + (i << 2);

          // confirm that we found the trace
          if (!AddressSpace.readString(traceAddr).equals("***JAVA_TRACE_TABLE****")
              || !AddressSpace.readString(traceAddr + 24).equals("S390JAVA"))
            continue;

          // Header fields: next record offset at +32, table size at +44, end at +48, start at +52.
          int next = AddressSpace.readInt(traceAddr + 32);
          int size = AddressSpace.readInt(traceAddr + 44);
          int end = AddressSpace.readInt(traceAddr + 48);
          int start = AddressSpace.readInt(traceAddr + 52);

          // offset of first record in the trace table
          int firstRecord = start + next;

          int currentRecord = firstRecord;
          
          int myASID = AddressSpace.getId();

          System.out.println("found hpi trace, offset = " + hex(next)
              + " table start = " + hex(start) + " table end = " + hex(end)
              + " table size = " + hex(size) + " asid = " + hex(myASID));
          
          // locate the first record that is from my asid and has a sane length
          
          boolean foundRecord = false;
          // Steps 4 bytes at a time from firstRecord, wrapping from end to start, and gives up
          // after one full lap. A failed read at or after firstRecord restarts the search at start,
          // because the +4 below turns start - 4 into start; before firstRecord the word is skipped.
          do {
            try {
              // check for expected asid at offset 20
              int asid = AddressSpace.readInt(currentRecord + 20);
              if(asid == myASID) {
                // check for a sane length
                int length = AddressSpace.readInt(currentRecord);
                // Accepts lengths from 32 to 99. A length of 32 covers the fixed fields that come
                // before the arguments.
                if(length >= 32 && length < 100) {
                  foundRecord = true;
                  break;
                }
              }
            } catch (Exception e) {
              // restart the search at the start of the table, unless already past it
              if(currentRecord >= firstRecord) {
                currentRecord = start - 4;
              }
            }
            
            currentRecord += 4;
            if(currentRecord == firstRecord) {
              break;
            }
            
            if(currentRecord >= end) {
              currentRecord = start;
            }
          } while(true);
          
          if(!foundRecord) {
            System.out.println("could not find a valid record!");
            return;
          }
          
          // print the start time only once
          boolean printFirst = true;
          // used to format timestamp
          SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
          // cumulative size of all the records processed
          int offset = 0;
          
          int startRecord = currentRecord;
          
          // offset caps the bytes consumed at one table size.
          while(offset < size) {
            // stop once we loop back around to the first record
            if(startRecord < firstRecord) {
              if(currentRecord >= firstRecord) {
                break;
              }
            } else {
              if(currentRecord >= firstRecord && currentRecord < startRecord) {
                break;
              }
            }

            int length = AddressSpace.readInt(currentRecord);

            // check for a record running past the end of the table
            if(currentRecord+length > end) {
              offset += length;
              // Moves on by length and back by one table size: size 0x1000 and length 0x40 move
              // the pointer back 0xfc0.
              currentRecord += (length-size);
              System.out.println("skipping last record");
              continue;
            }
            int stringPtr = AddressSpace.readInt(currentRecord+4);

            
            long upper = AddressSpace.readInt(currentRecord+8);
            long lower = AddressSpace.readInt(currentRecord+12);
            // lower is masked so its sign bit cannot fill the upper 32 bits. Without the mask,
            // 0x80000000 would sign-extend to 0xffffffff80000000.
            Date date = AddressSpace.mvsClockToDate((upper<<32) | (0xffffffffL&lower));

            if(printFirst) {
              System.out.println("Trace begins at "+date);
              printFirst = false;
            }

            String time = df.format(date);
            
            String format;
            if(stringPtr != 0) {
              format = AddressSpace.readString(stringPtr);
            } else {
              format = "No format string";
            }
            
            int tcb = AddressSpace.readInt(currentRecord+16);
            // reg0 holds the argument count. A count of 0 or less prints no arguments.
            int reg0 = AddressSpace.readInt(currentRecord+24);
            
            // print the timestamp, tcb and format string
            System.out.print(time+" tcb "+hex(tcb)+" "+format+" ");
            
            // print the arguments (or skip if reg0 is not set properly)
            for(int j=0; j<reg0; ++j) {
              // Argument j is at offset 32 + 4*j, so j = 2 is at +40.
              int arg = AddressSpace.readInt(currentRecord+32+(j<<2));
              System.out.print(hex(arg)+" ");
            }
            
            System.out.println("");

            // next record
            offset += length;
            currentRecord += length;
            if(currentRecord == end) {
              currentRecord = start;
            }
          }
          return;
        }
      }
    }

    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Oops: " + e);
    }
  }

  static String hex(int i) {
    return Integer.toHexString(i);
  }
}
