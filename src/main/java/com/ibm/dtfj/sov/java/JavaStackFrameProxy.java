package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.StackFrame;
import com.ibm.dtfj.sov.imp.JavaStackFrameEffigy;
import com.ibm.dtfj.sov.java.imp.JavaLocationProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

/**
 * A frame of a Java stack; the method, pc, args, vars and name are
 * held in the frame's location.
 */
public class JavaStackFrameProxy extends StackFrame {


	/** NULL or the address of the JavaMethod
	*/
	private long mb;
	/** zero if there is no MB because the entity is located to a native at a specified address 
	 */
	private long pc;
	private long sp;
	/** An address returned to enable a tracing agent to tell the frame where in the stack arguments starts, or 0
	 */
	private long args;
	/** An address returned to enable a tracing agent to tell the frame where in the stack (relative to the actual base) the vars start, or 0
	 */
	private long vars;

	private int nameLen;
	private String name;
	
	private AddressSpaceProxy context;
	
	/**
	 * Could be null if this is a native function.  
	 */
	private JavaLocationProxyImpl location = null;

	// The address at which the proxy exists.
	private long base;
	private JavaRuntimeProxyImpl jvm = null;

	/**
	 * @return the stack pointer of this frame as a frame ID.
	 */
	public long frameid() {
		// The stack pointer serves as the frame ID, so it stays 0 until setSp is called.
		return sp;
	}
	
	public JavaStackFrameProxy(long base, AddressSpaceProxy context) {
		this.base = base;
		this.context = context;
		// The location is created here, before any setter runs, because setMb, setPc, setArgs,
		// setVars and setName all forward to it.
		location = new JavaLocationProxyImpl(context);
	}
	
	/**
	 * Short term solution based on MBs.
	 */
	public boolean isPseudo() {
		// A frame with no method address counts as pseudo.
		if (mb==0L)
			return true;
		else
			return false;
	}
	
	public byte[] getMetadata() {
		return null;
	}
	
	public void setMb(long mb) {
		this.mb = mb;
		location.setMb(mb);
	}
	public void setPc(long pc) {
		this.pc = pc;
		location.setPc(this.pc);
	}
	public void setSp(long sp) {
		this.sp = sp;
	}
	/**
	 * Args, vars and name are kept only in the location, not in this frame's fields.
	 */
	public void setArgs(long args) {
		location.setArgs(args);
	}
	public void setVars(long vars) {
		location.setVars(vars);
	}	
	public void setName(String name) {
		location.setName(name);
	}
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	
	/**
	 * Built from sp, not from base.
	 */
	public ImagePointerProxy getBasePointer() {
		return new ImagePointerProxy(sp, context);
	} 
	
    public JavaLocationProxy getLocation() throws CorruptDataException {
    	return location;
    }   

    public int hashCode() {
        // The cast keeps only the low 32 bits of base.
        return (int) base ^ location.hashCode();
    }

    public boolean equals(Object o) {
    	boolean equal = false;
        // Equality is checked against a JavaStackFrameEffigy: its location (an effigy, which is
        // what the location's equals compares with) must be equal and its proxy's base the same.
        if (o instanceof JavaStackFrameEffigy) {
             JavaStackFrameEffigy soc = (JavaStackFrameEffigy) o;
             try {
                 equal = (location.equals(soc.getLocation()) && base == soc.getProxy().base);
             } catch (CorruptDataException e) {
                 // an unreadable location is not equal
             }
        }    
        return equal;
    }


}
