package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.imp.JavaMonitorEffigy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;
import java.util.Vector;

/**
 * Object Monitor.
 * Handles synchronization on arbitrary objects.
 * 
 */
public class ObjectLock implements JavaMonitorProxy {
	
	/**
	 * An object monitor is flat while its object holds a flat thread id; otherwise it is inflated
	 * and the owner and waiters come from systemMonitor.
	 */
	private JavaRuntimeProxyImpl jvm;
	private JavaThreadProxy owner = null;
	private Iterator allThreads = null;
	private JavaObjectProxyImpl lockedObject = null; // The data object at the address.
	private SystemMonitor systemMonitor; // the system monitor corresponding to the locked object
										 // if it is inflated - otherwise it stays null.
	private Boolean flatLockedFlag = null;
	
	public void setLockedObject(Long objectAddress, AddressSpaceProxy context) {
		// Disregard if we're locking the null object or if we already have an object.
		if ( ( lockedObject == null ) && !( objectAddress.longValue() == 0 ) ) { 
			// A missing or corrupt object leaves the lock unassigned
			try {
				this.lockedObject = JavaObjectProxyImpl.getInstance(objectAddress.longValue(), context);
			} catch (MemoryAccessException e) {
			} catch (CorruptDataException e) {
			}
		}
	}
	
	public void setSystemMonitor(SystemMonitor moniker) {
		this.systemMonitor = moniker;
	}
	
	ObjectLock(JavaRuntimeProxyImpl thisJvm) {
		this.jvm = thisJvm;
	}
	
	/**
	 * Computed once and cached, so assigning lockedObject after the first call does not change the
	 * answer.
	 */
	private boolean isFlatLocked() {
		boolean result;
		
		// Cache because this looks expensive
		if (flatLockedFlag == null) {
			result = true;
			
			if (lockedObject == null) {
				result = false; // If it's missing it's not flat locked
			} else {
				if (lockedObject.getFlatThread() == 0) {
					result = false;				
				} 				
			}
			
			// Convert that to an object
			flatLockedFlag = Boolean.FALSE;
			if (result) {
				flatLockedFlag = Boolean.TRUE;
			}
		}
		
		return (boolean)flatLockedFlag;		
	}

	public String getLockType() {
		String result;
		
		if (isFlatLocked()) {
			result = "Flat Lock";
		} else {
			result = "Inflated Lock";
		}
			
		return result;
	}

	public String getName() throws CorruptDataException {
		
		if (lockedObject == null) {
			return "unassigned";
		}
		
		String result = lockedObject.getClassName();
		
		return result + "@0x" + Long.toHexString(lockedObject.getAddress());
	}

	public Long getObjectAddress() {

		// -1 for no object, as RegisteredMonitor gives
		if (lockedObject == null) {
			return new Long(-1);
		}
		return new Long(lockedObject.getAddress());
	}
	
	public JavaObjectProxy getObject() {
		return this.lockedObject;
	}

	/**
	 * Only a non-null owner is cached; a null lookup is repeated on the next call.
	 */
	public JavaThreadProxy getOwner() throws CorruptDataException {
		if (owner == null) {
			if (isFlatLocked()) {
				// We need to extract the execution environments lock_id from the
				// object and look in the map for the owner of the execenv. 
				Long lockId = new Long(lockedObject.getFlatThread());
				// A flat lock holds a lock id, mapped first to an execenv and then to its Java
				// thread.
				Long execenv = jvm.getExecenvForLockId(lockId);

				// Look up the execenv in the table of Java Threads.
				owner = jvm.getJavaThread(execenv);
			} else {
				// Deferred to the systemMonitor
				if (systemMonitor != null) {
					owner = systemMonitor.getOwner();
				}
			}
		}
		
		return owner;
	}
	
	/**
	 * Returns all the threads waiting to be notified for this monitor 
	 * @return the threads as an iterator of JavaThreadProxy objects
	 */
	public Iterator getNotifyWaiters() {
		Iterator result;
		
		if (systemMonitor != null) {
			result = systemMonitor.getNotifyWaiters();
		} else {
			result = new Vector().iterator(); // Empty iterator
		}
		
		return result;
	}
	
	/**
	 * Returns an iterator with JavaThreadProxy Elements for the threads waiting to enter the synchronized
	 * section.
	 *
	 */
	public Iterator getEnterWaiters() {
		Iterator result;
		
		if (systemMonitor != null) {
			result = systemMonitor.getEnterWaiters();
		} else {
			result = new Vector().iterator(); // Empty iterator
		}
		
		return result;
	}
	
	/**
	 * Uses the same two fields equals compares, keeping equal monitors at equal hashes.
	 */
	public int hashCode() {
		// Combine the hashcodes of the jvm and the locked object
		return (jvm.hashCode() ^ (lockedObject == null ? 0 : lockedObject.hashCode()));
	}
	
	public boolean equals(Object other) {
		boolean result = false;

		// Only a JavaMonitorEffigy wrapping an ObjectLock can compare equal; any other argument, a
		// bare ObjectLock included, gives false.
		if (other instanceof JavaMonitorEffigy) {
				JavaMonitorEffigy otherMonitorProxy = (JavaMonitorEffigy)other;
				// Get the actual proxy from the effigy
				JavaMonitorProxy otherMonitor = otherMonitorProxy.getProxy();
				// Now try to cast this to the correct form.
				if (otherMonitor instanceof ObjectLock) {
					// First test if the same jvm, then test if the same locked objects.
					// Two unassigned locks compare as hashCode does, with equal (null) objects.
					result = ((jvm.equals(((ObjectLock) otherMonitor).jvm) ) && ( lockedObject == null ? ((ObjectLock) otherMonitor).lockedObject == null : lockedObject.equals(((ObjectLock) otherMonitor).lockedObject) ) );
				}
		} 
			
		return result;
	}


}
