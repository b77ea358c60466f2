package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

import java.util.Iterator;

/**
 * The JavaRuntime provides
 * access to interfaces implementors of which will contain proxies for
 * the core data structures which the Java Language Standard requires.
 */
public interface JavaRuntimeProxy {

	/** Heaps are returned as an iterator
	@return Iterator of heaps
	*/
	public Iterator getHeaps();
	
	/** @return  iterator of JavaMethodProxy */
	public Iterator getCompiledMethods();
	
	/**
	Is the specified address the start of a live chunk?
	@param address address - e.g., corresponding to start of a chunk not middle of an object
	@return true if it is a live chunk
	@throws CorruptDataException if the true answer cannot be ascertained because the context
	indicates that an earlier access was not possible.
	*/
	public boolean isLiveChunk(long address) throws CorruptDataException;

	
	/** @return true if marked chunk
	@throws CorruptDataException if the true answer cannot be ascertained because the context
	indicates that an earlier access was not possible.
	*/
	public boolean isMarkedChunk(long address) throws CorruptDataException;
	
	/** 
	 * @return  true if trace is enabled in the Java runtime
	 */
	public boolean isTraceEnabled();
	
	/** Return chunk of memory that is Trace header
	 * @return  the trace header bytes
	 */	
	public byte[] getTraceHeader() throws MemoryAccessException ;
	
	/** 
	@param id id of the trace buffer
	@param track 
	 * @return  the trace buffer or null if trace is not enabled 
	* @throws CorruptDataException on error in corefile or if there is no JVM 
	 */
	public Object getTraceBuffer(String id, boolean track) throws CorruptDataException ;

	/** @return  iterator of MonitorProxy */
	public Iterator getMonitors();

	/**
	@return  iterator of threadProxy */
	public Iterator getThreads();
	
	/** 
	 * @return the address as an image pointer 
	 * @throws CorruptDataException if the JavaVM cannot be loaded (e.g., its address is null or decoded incorrectly)
	 */
	public ImagePointerProxy getJavaVM() throws CorruptDataException;
	
	/**
	@return a string which indicates the revision level of the JVM
	@throws CorruptDataException if the info could not be discovered
	 */
	public String getVersion() throws CorruptDataException;

	/** Sets the process containing the JVM and the address of the JVM
	@param process container of the JVM
	 * @param address natural address of the JavaVM 
	 */

	public void setProcessAndJVM(ImageProcessProxy process, long address );
	/** 
	@return  hashCode value 
	*/
	public int hashCode();
	
	/** Clients compare a JavaRuntimeProxy and some other object using equals
	@param object object claimed to represent the same runtime
	@return true if both represent the same runtime */
	public boolean equals(Object object);
	
	/** 
	@return  the runtime-level data object
	*/
	
	public DataObject getMyObject();
}
