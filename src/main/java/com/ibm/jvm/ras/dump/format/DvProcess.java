package com.ibm.jvm.ras.dump.format;

/**
 * Holds information relating to an individual process 
 *
 */
public abstract class DvProcess
{
    /**
     * The process address space of this process.
     *
     */
	public abstract DvAddressSpace getAddressSpace();
   
    /**
     * Get the Process identifier specified in the dump
     *
     */
    public abstract String id();

    /**
     * Get the array of threads associated with this process
     * @return the array of threads
     *
     */
    public abstract DvThread[] getThreads();

    /**
     *  Flag indicating whether this is a Java process
     *  @return true/false
     */
    public abstract boolean isJava();

    /**
     * If current thread information is available, then this
     * method returns the current thread id. On some platforms,
     * the current thread may not always be available.
     * 
     * @return  Current thread id
     *	
     */
 	public abstract DvThread getCurrentThread();
    
    /**
     * Returns the object holding the environment
     * data for this process
     *
     * @return  the DvEnvData interface of environment
     * 
     */
    public abstract DvEnvData getEnvData();
	  
    /**
     * Returns the signal reported for the process (if any)
     *
     */
    public abstract String getSignal();	

    /**
     * Gets the loaded plugin
     * @return the appropriate loaded plugin
     */
    public abstract DvLoaded getLoaded();

    /**
     * Returns null here, meaning no metadata is available; subclasses override this.
     */
    public byte [] getMetaData() { return null; /* subclasses can override */}


}
