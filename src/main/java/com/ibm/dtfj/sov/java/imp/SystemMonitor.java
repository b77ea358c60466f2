package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**  The root object for this lock.
 *   It chains to an owner and a list of enter wait queues
*/
public abstract class SystemMonitor {
	
	/**
	 *  This holds the entrance wait queue (as a HashSet)
	 */
	private HashSet waiterExecenvs;

	/**
	 * This is the data object of the sys_mon structure of this monitor.
	 */
	protected DataObject systemMonitorDO;
	
	/**
	 * This is the Java runtime this monitor belongs to
	 */
	protected JavaRuntimeProxyImpl jvm;

	protected AddressSpaceProxy context;
	
	/**
	 * Member names used to read the sys_mon and waiter structures; a platform subclass must set
	 * them before getOwner, getEntryCount or the notify iterator use them.
	 */
	protected String ownerSpec; 
	protected String entryCountSpec;
	protected String monitorWaiterSpec;
	protected String queueHeadSpec; 
	protected String waitingThreadSpec; 
	protected String nextWaiterSpec; 
	
	
	/**
	 * Obtains a system monitor instance of a platform subclass.
	 * 
	 * @param systemMonitorAddress is the address of the monitor
	 * @param jvm is the java execution environment of this systemMonitor
	 * @param data is the image proxy containing the data of the monitor
	 * 
	 * @return a system monitor instance.
	 */
	public static SystemMonitor getInstance(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy data) {
		Class clz;
		SystemMonitor result = (SystemMonitor)jvm.systemMonitors.get(new Long(systemMonitorAddress));
		if (result != null)
			return result;
		// Use reflection to get the implementation for the
		// underlying platform
		
		// We use the package name from the JavaRuntime, then append
		// the platform name and our class.
		// If the platformName isn't amongst those we know then reflection
		// will fail.
		
		String pkg = jvm.getClass().getPackage().getName();
		// A package "a.b" with platform "p" loads the class "a.b.p.SystemMonitor".
		String plat = data.getPlatformName();
		String qualifiedName = pkg + "." + plat + ".SystemMonitor";
		
		try {
			clz = Class.forName(qualifiedName);
			// getConstructor finds only a public (long, JavaRuntimeProxyImpl, AddressSpaceProxy)
			// constructor; the boxed Long is unwrapped for the long parameter.
			Constructor constructor = clz.getConstructor(
					new Class[] {
							long.class,
							Class.forName("com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl"),
							Class.forName("com.ibm.dtfj.sov.image.AddressSpaceProxy") 
							}								
			);
			result = (SystemMonitor)constructor.newInstance(
					new Object[] { new Long(systemMonitorAddress), jvm, data } 
					);
			jvm.systemMonitors.put(new Long(systemMonitorAddress), result);
		} catch (Exception e) {
			// Anything is a big surprise
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				RuntimeException f = new RuntimeException("Exception " + e);
				f.initCause(e);
				if (e instanceof java.lang.reflect.InvocationTargetException) {
					InvocationTargetException i = (InvocationTargetException)e;
					i.getTargetException().printStackTrace(System.err);
				}
				throw f;
			}
		}
		
		return result;
	}

	protected SystemMonitor(long systemMonitorAddress, JavaRuntimeProxyImpl jvm, AddressSpaceProxy data) throws CorruptDataException {
		// Starts empty and is filled only by addEnterWaiter.
		waiterExecenvs = new HashSet();
		this.jvm = jvm;
		this.context = data;
		// Each monitor has its own sys_mon object, which also decides equals and hashCode.
		systemMonitorDO = new DataObject(null, "sys_mon", data);
		systemMonitorDO.setAddress(systemMonitorAddress);
	}

	/**
	 * Returns the owner thread of this system monitor 
	 */
	public JavaThreadProxy getOwner() throws CorruptDataException {
		try {
			// Get the owner of this system monitor
			Long execEnvReference = systemMonitorDO.getReader().getLong(ownerSpec);
			// Map the owner to its execenv and look up the java thread
			Long execEnv = jvm.getExecenvForThread(execEnvReference);
			return jvm.getJavaThread(execEnv);
		} catch (MemoryAccessException e) {
			CorruptDataException f = new CorruptDataException(new CorruptDataImpl(
					e.getPointer(),
					"Memory access exception: " + e.getMessage()
			));
			f.initCause(e);
			throw f;
		}
	}

	/**
	 * Returns the entry count field of this system monitor 
	 * 
	 * @return the entry count field of the system monitor
	 * 
	 * @throws MemoryAccessException if the entrycount field is unavailable
	 * @throws CorruptDataException if the system monitor is corrupt.
	 */
	public int getEntryCount() throws MemoryAccessException, CorruptDataException {
		return systemMonitorDO.getReader().getInteger(entryCountSpec);
	}

	/**
	 * Returns the wait queue associated with this system monitor. 
	 * In the event of corruption the iterator delivers the corrupt
	 * data as its element.
	 */
	public Iterator getNotifyWaiters() {
		// The layout of the wait queue depends on the platform, and
		// entries may be missing. Errors are delivered as elements of
		// the iterator so the API can keep its simplicity.
		
		try {
			// The constructor reads the queue head. If that fails, the result is a one-element
			// iterator holding the corrupt data, so callers must check each element's type.
			return new NotifyWaiterIterator();
		} catch (CorruptDataException e) {
			Vector corruptVector = new Vector(1);
			corruptVector.add(e.getCorruptData());
			return corruptVector.iterator();
		} catch (MemoryAccessException e) {
			Vector corruptVector = new Vector(1);
			corruptVector.add(new CorruptDataImpl(
					e.getPointer(),
					e.getMessage()
					));
			return corruptVector.iterator();
		}

	}
	
	
	/**
	 * Returns an iterator over the elements, with JavaThreadProxy Elements for the threads waiting to enter the synchronized
	 * section.
	 */
	public Iterator getEnterWaiters() {
		// A HashSet drops duplicate waiters and gives no order.
		return waiterExecenvs.iterator();
	}	
	
	// Adds a waiter thread to the set.
	public void addEnterWaiter(JavaThreadProxy waiter) {
		waiterExecenvs.add(waiter);
	}

	public int hashCode() {
		// This tracks the systemMonitorDO
		return systemMonitorDO.hashCode();
	}
	
	/**
	 * Matches hashCode: both defer to systemMonitorDO.
	 */
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof SystemMonitor) {
			result = ((SystemMonitor)other).systemMonitorDO.equals(this.systemMonitorDO);
		} 
		
		return result;
	}

	/**
	 * An iterator over the wait queue of this system monitor.
	 */
	public class NotifyWaiterIterator implements Iterator
	{
		DataObject monitorWaiterDO;
		
		// The address of the first waiter to check
		// termination conditions
		long firstWaiterAddress; 
		// The address of this waiter so we can come round
		// and notice the terminator.
		long thisWaiterAddress; 
		Long thisWaiterExecenv = null;
		JavaThreadProxy thisWaiterThread = null;
		CorruptDataImpl corruptData = null;
		boolean deliveredCorruptData = false;

		public NotifyWaiterIterator() throws CorruptDataException, MemoryAccessException {
			// A queue head of 0 means no waiters, and hasNext returns false at once.
			this.monitorWaiterDO = new DataObject(null, monitorWaiterSpec, context);
			// Get the first element from the system monitor
			this.thisWaiterAddress = this.firstWaiterAddress = systemMonitorDO.getReader().getLong(queueHeadSpec);
		}

		// Priming state: thisWaiterAddress points to an element that we haven't seen yet.
		// Invariant: all elements to date up to and excluding thisWaiterAddress have been consumed,
		// thisWaiterExecenv is not valid.
		// Terminator: the list will terminate when we come to a null pointer or
		// wrap around to the first waiter.
		public boolean hasNext() {
			// Each call re-reads the current waiter, so repeated calls repeat the memory reads.
			if ( this.thisWaiterAddress == 0 ) {
				// Eventually the list should terminate when we come to a null pointer
				return false;
			} else if (deliveredCorruptData) {
				// Various pathological conditions will terminate things with a
				// corrupt map.
				return false;
			} else {
				// Read the current waiter
				monitorWaiterDO.setAddress(this.thisWaiterAddress);
				Long waitingThread = null;
				try {
					waitingThread = monitorWaiterDO.getReader().getLong(waitingThreadSpec);
				} catch (CorruptDataException e) {
					// Returning true lets next hand out the corrupt data as one element.
					this.corruptData = (CorruptDataImpl) e.getCorruptData();
					// We have a reason to be here
					return true;
				} catch (MemoryAccessException e) {
					// Convert the MemoryAccessException to corrupt data
					this.corruptData = new CorruptDataImpl(
							e.getPointer(),
							"Memory access exception: " + e.getMessage()
					);
					// We have a reason to be here
					return true;
				}
				// A null execenv ends the iteration, even when the list continues.
				this.thisWaiterExecenv = jvm.getExecenvForThread(waitingThread);

				// Look up this execenv address in our map of those to JavaThreads.
				this.thisWaiterThread = jvm.getJavaThread(thisWaiterExecenv);
				// Now check for termination
				return (this.thisWaiterExecenv != null);
			}
		}

		public Object next() {
			// hasNext has already read this waiter's thread. getNext then only advances the
			// address, so the thread read here is what gets returned.
			if (hasNext()) { 
				// We come into this with thisWaiterAddress either pointing to good data
				// to be delivered or to bad data to be delivered or invalid past-end-of-list data
				if (deliveredCorruptData) {
					// We've delivered what we have
					throw new NoSuchElementException();
				} else if (this.corruptData != null) {
					// Give back what we've interpreted so far
					deliveredCorruptData = true;
					// deliveredCorruptData makes hasNext return false from now on, so corrupt data
					// is delivered at most once.
					return this.corruptData;
				} else {
					getNext();
					// Data might have become corrupt
					if (this.corruptData != null) {
						deliveredCorruptData = true;
						return this.corruptData;
					} else {
						return this.thisWaiterThread;
					}
				}
			} else {
				throw new NoSuchElementException();
			}
		}
		
		// Move to the next thread "return" by putting data into instance
		// variables.
		// It's ok to leave broken stuff around if we find the loop is terminating
		// Pre:
		//   thisWaiterAddress points to last full element we delivered
		//   and all elements from firstWaiterAddress to (but excluding) thisWaiterAddress inclusive
		//   have had their address extracted.
		// Post: 
		//   thisWaiterAddress points to next address or first address
		//   Previous address include extracted
		private void getNext() {
				try {
					// monitorWaiterDO still points at the waiter hasNext just read, so this reads
					// that waiter's next link.
					this.thisWaiterAddress = monitorWaiterDO.getReader().getLong(nextWaiterSpec);
				} catch (CorruptDataException e) {
					this.corruptData = (CorruptDataImpl) e.getCorruptData();
					// Give up
					return;
				} catch (MemoryAccessException e) {
					// Here we try converting a memory access exception into
					// corrupt data.
					this.corruptData = new CorruptDataImpl(
							e.getPointer(),
							"Memory access exception: " + e.getMessage()						
					);					
					return;
				}
				// Wrap around
				if ( this.thisWaiterAddress == this.firstWaiterAddress) {
					// The loop is completing and the list terminates. Reset
					// the state just in case we end up deciding if we should have
					// more.
					this.thisWaiterAddress = 0;
				}
		}
		
		// Removal is not supported.
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}


}
