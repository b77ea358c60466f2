/*
 * Holds one stack frame's memory base, program counter, base pointer, procedure name and frame
 * type. It is tied to an address space so that getProcedureAddress and getBasePointer can return
 * pointers into it.
 */
package com.ibm.dtfj.sov.image;

public class ImageStackFrameProxy extends StackFrame{
	long mb;
	long pc;
	long bp;
	int nameLen;
	String name = null; 
	AddressSpaceProxy context; 
	
	
	public long frameid(){
		return(bp);
	}
	
	public ImageStackFrameProxy(ImageStackFrameProxy proxy){
		mb = proxy.mb;
		pc = proxy.pc;
		bp = proxy.bp;
		context = proxy.context;
		frameType = proxy.frameType;
		name = proxy.name;
		nameLen = (proxy.getProcedureName() == null) ? 0 : proxy.getProcedureName().length();
	}
	
	/**
	 * Fields not set later stay zero and the name stays null, so frameType 0 reads as MMI and
	 * toString prints "pseudo frame".
	 */
	public ImageStackFrameProxy(AddressSpaceProxy ctx){
		context = ctx;
	}
	
	
	public void setMb(long memorybase){
		mb = memorybase;
	}
	
	public void setPc(long programcounter){
		pc = programcounter;
	}
	
	public void setBp(long basepointer){
		bp = basepointer;
	}
	
	public void setName(String aName){
		this.name = aName;
	}
	
	
//	frameType is protected in StackFrame and is therefore already accessible
	public void setFrameType(int newFrameType){
		frameType = newFrameType;
	}
	
	public long getMb(){
		return (mb);
	}
	
	public long getPc(){
		return (pc);
	}
	
	
	public ImagePointerProxy getProcedureAddress(){
		return (new ImagePointerProxy(pc, context));
	}

	public ImagePointerProxy getBasePointer(){
		return (new ImagePointerProxy(bp, context));
	}

	
	public String getProcedureName(){
		return (name);
	}
	
	
	/**
	 * For name "f", mb 0x10, pc 0x20 and bp 0x30 this gives "f mb 0x10 pc 0x20 sp 0x30"; the base
	 * pointer is labelled sp.
	 */
	public String toString(){
		if (name == null){
			return ("pseudo frame");
		} else {
			return (name + " mb 0x" + Long.toHexString(mb) + " pc 0x" + Long.toHexString(pc) +
						" sp 0x" + Long.toHexString(bp));		
		}
	}
}
