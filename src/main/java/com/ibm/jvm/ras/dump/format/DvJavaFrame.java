package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.frame.JavaFrame;

import java.io.UnsupportedEncodingException;

/**
 * Raw addresses of one stack frame. Type codes per the methods below: 0 MMI, 1 Java, 2 JIT, 3
 * native.
 */
public class DvJavaFrame 
{
	protected long mb;
	protected long pc;
	protected long sp;
	protected long args;
	protected long vars;
	protected int  frameType;
	/**
	 * Kept until setName receives non-null bytes.
	 */
	protected String  name="pseudo frame";
	
	/** 
	 * Get frame id (the stack pointer)
	* @return Frame Id
	*/
	public long frameid()
	{
		// The stack pointer doubles as the frame id.
		return sp;
	}
	
	/** 
      * Get stack pointer DvAddress in the Java stack
      * @return   DvAddress  
      */
	public DvAddress spAddress()
	{
		return new DvAddress(sp);
	}
	
	/** 
      * Get method block DvAddress in the Java stack
      * @return   DvAddress  
      */
	public DvAddress mbAddress() 
	{
		return new DvAddress(mb);
	}
	
	/** 
      * Get program counter DvAddress in the Java stack
      * @return   DvAddress 	 
      */
	public DvAddress pcAddress() 
	{
		return new DvAddress(pc);
	}
	
	/** 
      * Get java arguments DvAddress in the Java stack
      * @return   DvAddress
      */
	public DvAddress argsAddress() 
	{
		return new DvAddress(args);
	}
	
	/** 
      * Get variables DvAddress in the Java stack
      * @return   DvAddress
      */
	public DvAddress varsAddress() 
	{
		return new DvAddress(vars);
	}
	
	/** 
     * Build from a JavaFrame
     */
	public DvJavaFrame(JavaFrame jf)
	{
		mb = jf.getMb();
		pc = jf.getPc();
		sp = jf.getSp();
		args = jf.getArgs();
		vars = jf.getVars();
		frameType = jf.getFrameType();
		setName(jf.getName());
	}
	
	/** 
     * Constructor
     */
	public DvJavaFrame(){}
	
	/** 
     * Its JIT compiled Java frame (frame type 2)
     * @return true or false 
     */
	public boolean isJit()
	{
		return (frameType == 2)? true:false;
		
	}
	
	/** 
     * Its native frame (frame type 3)
     * @return true or false 
     */
	public boolean isNative()
	{
		return (frameType == 3)? true:false;
		
	}
	
	/** 
     * Frame is an MMI frame (frame type 0)
     * @return true or false 
     */
	public boolean isMmi()
	{
		return (frameType == 0)? true:false;
		
	}
	
	/** 
     * Frame is a Java frame (frame type 1)
     * @return true or false 
     */
	public boolean isJava()
	{
		return (frameType == 1)? true:false;
		
	}
	
	/** 
     * Frame is a pseudo frame 
     * @return true or false 
     */
	public boolean isPseudo()
	{
		// Decided by mb alone, not frameType; a frame from the no-argument constructor stays
		// pseudo until setMb is given a non-zero value.
		return (mb == 0)? true:false;		
	}
	
	/** 
     * Get metadata
     * @return   Byte array 
     */
	public byte[] getMetadata() 
	{
		// Always null here.
		return null;
	}
	
	/** 
	* Set method block
	*/
	public void setMb(long mb) {
		this.mb = mb;
	}
	
	/** 
	* Set program counter block
	*/
	public void setPc(long pc) {
		this.pc = pc;
	}
	
	/** 
	* Set stack pointer block
	*/
	public void setSp(long sp) {
		this.sp = sp;
	}
	
	/** 
	* Set arguments
	*/
	public void setArgs(long args) {
		this.args = args;
	}
	
	/** 
	* Set variables
	*/
	public void setVars(long vars) {
		this.vars = vars;
	}
	
	/** 
	* Set Jave frame type
	*/
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	
	/** 
	* Get method block
	*/
	public long getMb() {
		return this.mb;
	}
	
	/** 
	* Get program counter 
	*/
	public long getPc() {
		return this.pc;
	}
	
	/** 
	* Get stack pointer
	*/
	public long getSp() {
		return this.sp;
	}
	
	/** 
	* Get arguments
	*/
	public long getArgs() {
		return this.args;
	}
	
	/** 
	* Get variables
	*/
	
	public long getVars() {
		return this.vars;
	}
	
	/** 
	* Get java frame name
	*/
	public String  getName() {
		return this.name;
	}
	
	/** 
	* Get java frame type 
	*/
	public int  getFrameType() {
		return this.frameType;
	}

	/** 
	* Sets the frame name from the given ASCII bytes, trimmed.
	* @param fstr
	*/
	public void setName( byte[] fstr ) {
		// Null bytes leave the current name unchanged.
		if (fstr != null) {
			String encameth = "";
			try {
				encameth = "ASCII";
				this.name  = new String(fstr, encameth );
			}
			catch (UnsupportedEncodingException e) {
				// We get very confused so just issue a message ..
		      DvUtils.writetoTrace(" DvJavaFrame:toString() - " + encameth + " encoding not found");
				// Falls back to the platform default charset.
				this.name = new String(fstr);
		   }
			// trim drops every leading and trailing char up to U+0020, including NUL padding.
			this.name = this.name.trim();
		}
	}	
	
	/** 
	* Gets the frame name
	*/
	public String toString(){
		return this.name;
	}

}
