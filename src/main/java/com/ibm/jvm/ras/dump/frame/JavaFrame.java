package com.ibm.jvm.ras.dump.frame;

import java.io.UnsupportedEncodingException;

public class JavaFrame extends StackFrame {

	long mb;
	long pc;
	long sp;
	long args;
	long vars;
	
	int nameLen;
	byte[] name;
	
	// the stack pointer identifies the frame
	public long frameid() {
		return sp;
	}
	
	/**
	 * An mb of 0 marks a pseudo frame.
	 */
	public boolean isPseudo() {
		return (mb == 0)?true:false;
	}
	
	/**
	 * @param mb The mb to set.
	 */
	public void setMb( long mb ) {
		this.mb = mb;
	}
	/**
	 * @param pc The pc to set.
	 */
	public void setPc( long pc ) {
		this.pc = pc;
	}
	/**
	 * @param sp The sp to set.
	 */
	public void setSp( long sp ) {
		this.sp = sp;
	}
	/**
	 * @param args The args to set.
	 */
	public void setArgs( long args ) {
		this.args = args;
	}
	/**
	 * @param vars The vars to set.
	 */
	public void setVars( long vars ) {
		this.vars = vars;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName( byte[] name ) {
		this.name = name;
	}
	/**
	 * @return Returns the mb.
	 */
	public long getMb() {
		return mb;
	}
	/**
	 * @return Returns the pc.
	 */
	public long getPc() {
		return pc;
	}
	/**
	 * @return Returns the sp.
	 */
	public long getSp() {
		return sp;
	}
	/**
	 * @return Returns the args.
	 */
	public long getArgs() {
		return args;
	}
	/**
	 * @return Returns the vars.
	 */
	public long getVars() {
		return vars;
	}
	/**
	 * @return Returns the name.
	 */
	public byte[] getName() {
		return name;
	}	
	
	public String toString() {
		// The text depends only on the name. A null name prints "pseudo frame" whatever mb holds.
		byte[] nameb = getName();
		if (nameb == null)
			return "pseudo frame";
		String name = "";
		try {
		   // Decode as ASCII. If that charset is unsupported, use the platform default.
		   name = new String(nameb, "ASCII");
		} catch (UnsupportedEncodingException e) {
			name = new String(nameb);
		}
		return name;
	}
}
