package com.ibm.jvm.ras.dump.format;

/**
 * Plain holder for one object's fields read from a dump; 0, false or null means the field was not
 * set.
 */
public class DvObject {
	/** Object address */
	public long address = 0;
    /** virtual method table */
	public long     methods     = 0;
	/** just locknflags*/
	public long 	locknflags = 0;
	/** the object */
	public long	obj = 0;
	/** thread address */	
    public long 	init_thread = 0;
    
    /** Name of object as specified in dump file */
    public String objectName = null;
    /** name of java class */
    public String className = null;
    /** heap id */
    public String heapName = null;
    /** represents object type */
    public String type = null;
    public boolean lock = false;
    public long shapeBit = 0;
    public long entryCount = 0;
	public long threadId = 0;
	public long monitorIndex = 0;

	/** present if monitor is inflated */
	public long inflMon = 0;

	/** if the shared class lock flags are taken */
	public boolean lkSharedClassLockFlags = false;

    public int  arrayElementCount = 0;
    public long length = 0; //Hashed Object Size 
    
    /** Invoke with object start address */
    public DvObject(long address, String objectName) {
    	this.address = address;
    	this.objectName = objectName;
    }
    /** Default invoke */
    public DvObject() {
    	
    }
    /** Convert to a string for printing. */
    public String toString() {
    	// The leading newline puts each object on its own line. The address is unpadded hex, e.g.
    	// 4096 prints 0x1000. An unset objectName or heapName prints as "null", while a null
    	// className is left out.
    	String s = "\n @ 0x"+Long.toHexString(address)+" ("+objectName+") ";
    	if (null != className) s = s + className;
    	s = s + "  (heap: "+heapName+")";
    	if (lock) s = s  + "   (LOCKED)";
		if (lkSharedClassLockFlags) s = s + "   (LK_SHAREDCLASSLOCKFLAGS)";
    	return s;
    }
}
