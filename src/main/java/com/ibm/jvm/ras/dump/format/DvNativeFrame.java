package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.frame.NativeFrame;

import java.io.UnsupportedEncodingException;

/**
 * One native stack frame copied from a NativeFrame; sp also serves as the frame id.
 */
public class DvNativeFrame {
		
		  // Information for a frame in a call stack

	   /**
	    * Memory block address
	    */
	   long    mb ;

	   /**
	    * The program counter for this frame
	    */
	   long    pc ;

	   /**
	    * Stack pointer; also used as the frame id
	    */
	   long    sp ;

	   /**
	    * The type of frame
	    */
	   int frameType ;

	   /**
	    * The name of the stack frame in ascii without trailing blanks. 
	    */
	   String name ;


	   /**
	    * @return long return the sp as an identification for the stack frame
	    */
	   public long frameid() {
	   	return sp;
	   }
	   /**
	    * @return Address sp as an Address type object
	    */
	   public DvAddress spAddress() { return  new DvAddress (sp); }
	   /**
	    * @return Address mb as an Address type object
	    */
	   public DvAddress mbAddress() { return new DvAddress (mb); }
	   
	   /**
	    * @return Address pc as an Address type object
	    */
	   public DvAddress pcAddress() { return new DvAddress (pc);}

	public DvNativeFrame(NativeFrame nf) {
	   	mb = nf.getMb();
	    pc = nf.getPc();
	    sp = nf.getSp();
	    frameType = nf.getFrameType();
	    setName(nf.getName());

	}
	public DvNativeFrame() {
	}	
		

	/**
	 * Returns true if this frame is a native(JIT) frame
	 * @return true/false
	 */
	public boolean isJit() {
		// Type 2 is JIT. A type not listed in getFrameType, such as 1, makes isJit, isNative and
		// isMmi all false.
		if (frameType == 2)
			return true;
		else 
			return false;
	}

	/**
	 * Returns true if this frame is a native(C) frame
	 * @return true/false
	 */
	public boolean isNative() {
		if (frameType == 3)
			return true;
		else
			return false;
	}

	/**
	 * Returns true if this frame is MMI frame
	 * @return true/false
	 */
	public boolean isMmi() {
		if (frameType == 0)
			return true;
		else
			return false;
	}

	/**
	 * Gets the meta data associated with a frame
	 * @return the associated frame meta data
	 */
	public byte [] getMetadata() {
		
		// This class never has metadata.
		return null;
		
	}
	public void setMb(long mb) {
		this.mb = mb;
	}


	public void setPc(long pc) {
		this.pc = pc;
	}

	public void setSp(long sp) {
		this.sp = sp;
	}


	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	/**
	 * Decodes as ASCII, then trim drops leading and trailing spaces and control characters. bs
	 * must not be null.
	 */
	public void setName(byte [] bs) {
		String str;
		try{
			 str = new String(bs, "ASCII");
		} catch (UnsupportedEncodingException e) {
			DvUtils.writetoTrace(" DvNativeFrame:toString() - ASCII encoding not found");
			str = new String(bs);
		}
		this.name = str.trim();

	}
	public long getMb() {
		return mb;
	}


	public long getPc() {
		return pc;
	}


	public long getSp() {
		return sp;
	}


	public String getName() {
	
		return name;
	}

	/**
	 * Returns the frame type.
	 * <pre>Values are:
	 *   0 (MMI)
	 *   2 (JIT)
	 *   3 (native) </pre>
	 * @return the frame type
	 */
	public int getFrameType() {
	
		return frameType;
	}

	
	public  String toString() {

		// Null for a frame built with the no-argument constructor and never named.
		return name;
	}

}
