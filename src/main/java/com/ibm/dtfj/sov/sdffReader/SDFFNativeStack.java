/*
 * Decodes one native stack record from an SDFF file. The constructor seeks to the record and reads
 * its total length, optional trailing metadata and frame count. If any of these reads fails, the
 * stack becomes a single corrupt-data entry. The iterator then decodes frames lazily from the
 * shared RandomAccessFile, each starting where the previous ended, so frames come out strictly in
 * order. toString walks that same iterator.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageStackFrameProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

public class SDFFNativeStack extends NativeStackProxy {
	/**
	 * A metadata length of -1 marks a record that carries no metadata.
	 */
	private long nullMetaData = -1;
	private byte[] metadata;
	private long offset_in_file;

	private RandomAccessFile sdffHeaderFile;
	private int numFrames;
	private AddressSpaceProxy context;
	/**
	 * When set, the iterator returns this one-element list instead of decoding frames.
	 */
	private Vector badNativeStack = null;
	
	public String toString()
	{
		StringBuffer output = new StringBuffer();
		Iterator iter = this.iterator();
		while (iter.hasNext()) {
			output.append(iter.next().toString() + '\n' );
		}
		return output.toString();
	}

	public SDFFNativeStack(long offset, RandomAccessFile SDFFFileHeaderSegment, AddressSpaceProxy stateItsPartOf)
	{
		super(0);
		this.context = stateItsPartOf;
		Trace.writeToTrace("Entry to SDFFNativeStack:loadFromFile...");
		offset_in_file = offset;
				
		Trace.writeToTrace("  .... Loading SDFFNativeStack object from file :" + offset);
				
		this.sdffHeaderFile = SDFFFileHeaderSegment;
		try {
			SDFFFileHeaderSegment.seek(offset_in_file);
			long length;
			length = SDFFFileHeaderSegment.readLong(); //length

			SDFFFileHeaderSegment.skipBytes(8); //stack frames
			// The metadata length word is the record's last 8 bytes. For a length of 64 it is read
			// at offset+56, and 16 bytes of metadata would lie at offset+40.
			SDFFFileHeaderSegment.seek(offset_in_file+length - 8);
			// read the metadata length
			long len = SDFFFileHeaderSegment.readLong(); 
			if(len !=  nullMetaData) {
				// The length is bounded by the file size before the byte array is allocated.
				if (len < 0 || len > SDFFFileHeaderSegment.length())
					throw new IOException("Invalid native stack metadata length: " + len);
				metadata = new byte[(int)len];
				//seek backwards
				long where = offset_in_file + length - 8 - len;
				SDFFFileHeaderSegment.seek(where);
				SDFFFileHeaderSegment.read(metadata);
				String mds =new String(metadata);
				System.out.println("nstackmd:"+mds);
			}
			// now skip all remaining bytes until we hit the frame count
			SDFFFileHeaderSegment.seek(offset_in_file+16); //length, stack frames
			numFrames = (int)SDFFFileHeaderSegment.readLong(); //frames count
		} catch (IOException e) {
			ErrorLog.output("IOException in SDFFNativeStack: loadFromFile");
			badNativeStack = new Vector(1);
			badNativeStack.add(new CorruptDataImpl("Initialization of SDFFNative stack failed due to IOException: " + e));
		}
        
        Trace.writeToTrace("Exit from SDFFNativeStack:loadFromFile");
	}

    public Iterator iterator() {
        if (badNativeStack != null){
            return badNativeStack.iterator();
        }
        else return new Iterator(){
            private int currentFrame = 0;
            // The first frame starts right after the frame count.
            private long currentFrameOffset = offset_in_file + 16 + 8;

            public Object next() {
                // Past the end this returns null rather than throwing.
                if (!hasNext())
                    return null;
                ImageStackFrameProxy result = new ImageStackFrameProxy(context);
                try {
                    SDFFNativeStack.this.sdffHeaderFile.seek(currentFrameOffset);
                    
                    // Each frame is five 8-byte words (mb, pc, bp, frame type, name length)
                    // followed by the name bytes.
                    result.setMb(SDFFNativeStack.this.sdffHeaderFile.readLong());
                    result.setPc(SDFFNativeStack.this.sdffHeaderFile.readLong());
                    result.setBp(SDFFNativeStack.this.sdffHeaderFile.readLong());
                    result.setFrameType((int)SDFFNativeStack.this.sdffHeaderFile.readLong());
                    int strlen = (int)SDFFNativeStack.this.sdffHeaderFile.readLong();
                    if (strlen > 0) {
                        // A name longer than the bytes left in the file is treated as corruption.
                        if (strlen > SDFFNativeStack.this.sdffHeaderFile.length() - SDFFNativeStack.this.sdffHeaderFile.getFilePointer())
                            throw new IOException("Invalid frame name length: " + strlen);
                        byte[] str = new byte[strlen];
                            if (str!= null) {
                                SDFFNativeStack.this.sdffHeaderFile.read(str);
                                // Trailing zero bytes are trimmed but at least one byte is kept,
                                // so an 8-byte "main" padded with four zeros becomes length 4.
                                while (strlen > 1 && str[strlen-1] == 0) {
                                    strlen--; //remove extra zeroes to terminate string
                                }
                            }
                            result.setName(new String(str, 0, strlen, "ASCII"));
                    }
                    // The next frame's position is saved here because each call seeks again, and
                    // other readers of the file may have moved its pointer in between.
                    currentFrameOffset = SDFFNativeStack.this.sdffHeaderFile.getFilePointer();
                } catch (IOException e) {
                    // Forcing the count to the end stops iteration after the corrupt entry is
                    // returned.
                    currentFrame = numFrames;
                    return new CorruptDataImpl("IOException while reading ImageStackFrameProxy: " + e);
                }
                currentFrame++;
                return result;
            }

            public boolean hasNext() {
                return currentFrame < numFrames;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public long getNumFrames() {
        return numFrames;
    }

}
