package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.CommandPlugin;

import java.lang.reflect.Method;
import java.util.Vector;

public abstract class DvThread
{	

    /**
     * Cached per thread after the first getThreadName call, including the placeholder, so a failed
     * lookup is never retried for that thread.
     */
    private String threadName = null;
	private static CommandPlugin commandPlugin;
	/**
	 * Shared by all threads: the lookup runs until it succeeds once and is then reused.
	 * commandPlugin is the receiver it is invoked on.
	 */
	private static Method getThreadNameMethod = null;
	private static DvAddressSpace as = null;
    /**
     * Return the process that this thread is associated with
     */
    public abstract DvProcess getProcess();
    
    /**
     * Get a string representing the id from the dump
     */
    public abstract String id();


    /**
     * @return Java or not Java
     */
    public abstract boolean isJava();

    
    /**
     * Returns the address of the EE, if this is a Java thread
     */
    public abstract DvAddress eeAddress();
    

    /**
     * Returns the NativeStackFrames for this thread
     */
    public abstract DvNativeStack getNativeStack();
    
    /**
     * Returns the StackFrames for this thread
     */
    public abstract DvJavaStack getJavaStack();
    
    /**
     * Returns the PSW address for this thread.
     *@return DvAddress
     */
    public abstract DvAddress getPSW();
    
    
    /**
     * Describes the registers captured for this thread.
     * 
     * @return an array of DvRegisters 
     */
    public abstract DvRegister[] getRegisters();

    public abstract String getJvm();
	/**
	 * 	
	 * 
	 * @return The meta data associated with the thread, or null
	 */
    public byte [] getMetadata() {  return null; /* subclasses can override */ };
    /**
     * This obtains the thread name from the java object, as opposed to the dump file.
     * The dump file thread name may be missing, or it may be truncated.
     * 
     * @param adrs address space, or null to use the one of the current dump
     * @return the thread name
     */
    public String getThreadName(DvAddressSpace adrs) {
    	
    	// The address space only matters on the first call; later calls return the cached name.
    	DvAddressSpace res = adrs;
    	
    	
    	if (null == res) {
    		// Falls back to the current dump's address space when none is given.
    		res = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
    	}
    	
    	if (null == threadName) {
    		// Set before the attempt so that any exception below leaves this text as the result.
    		threadName = " !!! Not determined !!!";
    		if (true == this.isJava()) {
    			
    			try {
    				// if we haven't found the getThreadName method do so
					if (null == getThreadNameMethod) {
					
						// look up getThreadName(DvAddressSpace, DvThread) for the current suffix
						Vector d = DvUtils.findMethodForCurrentSuffix("getThreadName", 
								new Class[]{DvAddressSpace.class, DvThread.class });
						if (null != d) {
							// Element 0 is the plugin instance and element 1 the Method; both are
							// assigned only when a match is found.
							getThreadNameMethod = (Method) d.get(1);
							commandPlugin = (CommandPlugin) d.get(0);
						}
					}
					// method found - run it
					if (null != getThreadNameMethod) {
						// If the method returns null, threadName becomes null again and the next
						// call retries.
						String s = (String)getThreadNameMethod.invoke(commandPlugin,  res, this);
						this.threadName = s;
					}
				} catch (Exception e) {
					DvUtils.trace("*** Exception trying to find getObjectDetails supporting " + DvUtils.getSuffix(), 0, true);
					DvUtils.writetoTrace(" Stack: " + e.toString());
				
					
				}
    		} else {
    			// Non-Java threads get a fixed name with no lookup.
    			threadName = "non-Java Thread";
    		}
    	} 
		return threadName;
		
	}
}
