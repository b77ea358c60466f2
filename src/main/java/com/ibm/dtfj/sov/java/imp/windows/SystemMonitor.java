/*
 * Reads a monitor's owner and entry count through inherited code, but replaces notify-waiter
 * enumeration with a lazy walk of a circular list of sys_thread structures starting at the
 * monitor_waiter pointer. Each list address is mapped to a Java thread through the runtime's
 * execenv lookup. Read failures come back as corrupt-data items inside the iteration rather than
 * as thrown exceptions.
 */
package com.ibm.dtfj.sov.java.imp.windows;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

import java.util.Iterator;
import java.util.Vector;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor {
	
	public SystemMonitor(
			long systemMonitorAddr,
			JavaRuntimeProxyImpl jvmProxy,
			AddressSpaceProxy asProxy)
	throws CorruptDataException {
		super(systemMonitorAddr, jvmProxy, asProxy);
		// Only the owner and entry-count paths are set here; the waiter-queue paths keep whatever
		// the superclass holds.
		ownerSpec = "(Long)monitor_owner";
		entryCountSpec = "entry_count";
	}

	// Notify waiters are in a circular list
	public Iterator getNotifyWaiters() {
		try {
			// The field initializers read monitor memory when the anonymous iterator is created,
			// so a failed read escapes this expression and is handled by the catch blocks below.
			Iterator ret = new Iterator() {
				DataObject monitorWaiterDO = new DataObject(null, "sys_thread", context);
				long firstWaiterAddress = systemMonitorDO.getReader().getLong("(Long)monitor_waiter");
				long thisWaiterAddress = firstWaiterAddress;
				Long thisWaiterExecenv = null;
				JavaThreadProxy thisWaiterThread = null;
				
				public boolean hasNext() {
					// Zero marks the end, both when the monitor has no waiters and after the walk
					// wraps back to the first waiter.
					return thisWaiterAddress != 0;
				}
				
				public Object next() {			
					monitorWaiterDO.setAddress(thisWaiterAddress);
					Long thisWaiterKey = new Long(thisWaiterAddress);
					// The address is cleared before the next link is read, so if that read fails,
					// the corrupt item is returned and the iteration then stops.
					thisWaiterAddress = 0;
					try {
						getNext();
					} catch (CorruptDataException e) {
						return e.getCorruptData();
					} catch (MemoryAccessException e) {
						return new CorruptDataImpl(e.getPointer(), e.getMessage());
					}
					// The waiter's address is the key for its execenv, which in turn selects the
					// Java thread.
					thisWaiterExecenv = jvm.getExecenvForThread(thisWaiterKey);
					thisWaiterThread = jvm.getJavaThread(thisWaiterExecenv);
					return thisWaiterThread;
				}

				private void getNext() throws CorruptDataException, MemoryAccessException {
					thisWaiterAddress = monitorWaiterDO.getReader().getLong("(Long)next_waiter");
					// With waiters A then B linked back to A, first is A; after A next is B, after
					// B next is A, which matches first and ends the walk.
					if (thisWaiterAddress == firstWaiterAddress) thisWaiterAddress = 0;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
			return ret;
		} catch (CorruptDataException e) {
			// A failed initial read produces a one-element iterator holding the corrupt data
			// instead of an exception.
			Vector ret = new Vector();
			ret.add(e.getCorruptData());
			return ret.iterator();
		} catch (MemoryAccessException e) {
			Vector ret = new Vector();
			ret.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return ret.iterator();
		}
	}
	
}
