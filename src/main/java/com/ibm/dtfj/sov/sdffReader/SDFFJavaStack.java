package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a JavaStack taken from an IMAGE_CONTEXT_U1 structure.
 */
@SuppressWarnings("unchecked")
public class SDFFJavaStack extends JavaStackProxy {

	/**
	 * A stored metadata size of -1 means the record has no metadata.
	 */
	private long nullMetaData = -1;

	private byte[] metadata;

	private long offset_in_file;

	private int numFrames;

	private RandomAccessFile sdffHeaderFile;

	private AddressSpaceProxy context;

	private JavaRuntimeProxyImpl jvm;

	/**
	 * Holds a single CorruptDataImpl when the stack could not be read.
	 */
	private Vector badJavaStack = null;

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		java.util.Iterator javaStackFrames = iterator();
		while(javaStackFrames.hasNext())
			s.append(javaStackFrames.next().toString() + "\n");
		return s.toString();
	}
	
	/**
	 * Reads the JavaStack header at the given offset in the SDFF file.
	 * If the header cannot be read, the stack is marked as bad.
	 */
	public SDFFJavaStack(long offsetOfJavaStackContextU1, RandomAccessFile in, AddressSpaceProxy as) {
		// Record layout from the offset: an 8-byte total size, an 8-byte stack pointer, an 8-byte
		// frame count at +16, then frames from +24. The metadata size is in the last 8 bytes, with
		// the metadata just before it. With offset 1000 and size 200, the size is at 1192; 40
		// bytes of metadata would start at 1152.
		super(0);
		this.context = as;

		Trace.writeToTrace("Entry to SDFFJavaStack:constructor...");
		
		this.offset_in_file = offsetOfJavaStackContextU1;

		sdffHeaderFile = in;

		try {
			in.seek(offsetOfJavaStackContextU1);
			long size = in.readLong();
			// Skip the JavaStack pointer. We never seem to use it.
			in.skipBytes(8);

			// Read the metadata
			in.seek(offsetOfJavaStackContextU1 + size - 8); // Go to the last
															// part of this
															// JavaStack.
			long metaDataSize = in.readLong();
			// If there IS metadata, read it.
			if (metaDataSize != nullMetaData) {
				if (metaDataSize < 0 || metaDataSize > in.length()) {
					throw new IOException("Invalid metadata size " + metaDataSize);
				}
				byte[] md = new byte[(int)metaDataSize];
				in.seek(offsetOfJavaStackContextU1 + size - 8 - metaDataSize); // Back
																		 // up
																		 // this
																		 // many
																		 // bytes.
				in.read(md);
			}

			// Set to start reading context.
			in.seek(offsetOfJavaStackContextU1 + 16);
			// The 8-byte count is narrowed to int.
			numFrames = (int) in.readLong();

		} catch (IOException ioex) {
			// On failure numFrames stays 0, and iterator yields only this one entry.
			badJavaStack = new Vector(1);
			badJavaStack.add(new CorruptDataImpl("IOException while creating SDFFJavaStack " + ioex));
		}
		
		Trace.writeToTrace("Exit from SDFFJavaStack:constructor");
	}

	public void setRuntime(JavaRuntimeProxyImpl jvm) {
		this.jvm = jvm;
	}

	public Iterator iterator() {

		// Return a JavaStack containing exactly one entry,
		// that describes how the JavaStack could not be
		// created.
		if (badJavaStack != null) return badJavaStack.iterator();
		
		return (new Iterator() {
			private int currentFrame = 0;

			// Each frame holds six 8-byte values, then an 8-byte name length, then the name bytes.
			// The next frame starts where the name ends.
			private long currentFrameOffset = offset_in_file + 16 + 8;

			public boolean hasNext() {
				return currentFrame < numFrames;				
			}

			public Object next() {
				JavaStackFrameProxy jStackFrame = new JavaStackFrameProxy(
						currentFrameOffset, context);

				if (!hasNext())
					return null;

				try {

					// This seeks on each call because the file pointer may have moved between
					// calls.
					sdffHeaderFile.seek(currentFrameOffset);

					jStackFrame.setMb(sdffHeaderFile.readLong());
					jStackFrame.setPc(sdffHeaderFile.readLong());
					jStackFrame.setSp(sdffHeaderFile.readLong());
					jStackFrame.setArgs(sdffHeaderFile.readLong());
					jStackFrame.setVars(sdffHeaderFile.readLong());
					jStackFrame.setFrameType((int) sdffHeaderFile.readLong());

					int nameLen = (int) sdffHeaderFile.readLong();

					if (nameLen > 0) {
						if (nameLen > sdffHeaderFile.length() - sdffHeaderFile.getFilePointer()) {
							throw new IOException("Invalid frame name length " + nameLen);
						}
						final byte[] nameByte = new byte[nameLen];

						if (nameByte != null) {


                            sdffHeaderFile.read(nameByte);

                            // Trim trailing NUL bytes from the name.
                            while (nameLen > 1 && nameByte[nameLen-1] == (byte) 0)
                                nameLen--;

						}

						// After trimming, nameLen may be shorter than the array. At least one byte
						// is kept, so an all-NUL name becomes a single NUL character.
						jStackFrame.setName(new String(nameByte, 0, nameLen,"ASCII"));
					}

					currentFrameOffset = sdffHeaderFile.getFilePointer();

				} catch (IOException ioex) {
					// After a read error, this entry is the last one returned.
					currentFrame=numFrames;
					return new CorruptDataImpl(
							"IOException while reading JavaStackFrames" + ioex);
				}

				currentFrame++;
				return jStackFrame;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		});

	}

	public long getNumFrames() {
		return numFrames;
	}

}
