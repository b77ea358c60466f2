package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;

import java.util.Iterator;

/**
 * This interface is used to represent <A>Monitors</A>,
 * for use by threads (in the process of being) blocked on them.
 * <P>
 * Monitors are used in Java to allow one thread at a time
 * to execute a block of code on the same object.
 * A monitor is said to be owned by a Thread if that
 * thread is allowed to execute code controlled by the monitor.
 * Ownership is controlled by entering, <i>synchronized</i>, a lock
 * on an object - such an object may be referred to as the <i>enter</i>
 * object
 * (these locks can be <i>Reentrant</i> meaning that
 * the same thread can enter multiple times).
 * <P>
 * A  monitor may also put a thread to <b>wait</b>
 * (and release the monitor at the same time) - the
 * monitor will signal (<b>notify</b>) another thread's wait
 * (see Object.notify) to allow that thread to re-acquire that monitor and execute. 
 * <p>
 * The purpose of this interface is to provide
 * common access to monitor internals.
 **/
public interface JavaMonitorProxy {
	
	/** 
	 * @return the type of the lock. 
	 */
	public String getLockType ();
	
	/**
	 * @return String monitor name for use in displays if monitor corresponds to a named object.
	 * Else null
	 */
	public String getName () throws CorruptDataException;
	
	/**
	 * @return The object from which this monitor was inflated. 
	 */
	public JavaObjectProxy getObject ();

	/**
	 * @return The unique thread which acquired this monitor and has not released it.
	 * @throws CorruptDataException if owner could not be determined.  
	 */
	public JavaThreadProxy getOwner () throws CorruptDataException ;
	
	/**
	 * @return threads waiting to be notified in this monitor
	 */
	public Iterator getNotifyWaiters ();
	
	/**
	 * @return A set of threads waiting to acquire this monitor.
	 */
	public Iterator getEnterWaiters();
	
	/** 
	@return  hashCode value - Monitors must be distinguishable even though the
	implementation may lead to duplication of this proxy
	*/
	public int hashCode();
	
	/** 
	@return  true if monitors have the same state */
	public boolean equals(Object monitor);
}
