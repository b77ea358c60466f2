package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.imp.JavaMonitorEffigy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;

/**
 * A named system lock with no Java object; owner and both waiter lists come straight from
 * systemMonitor.
 */
public class RegisteredMonitor implements JavaMonitorProxy {

	
	private String monitorName;
	private SystemMonitor systemMonitor;
	
	RegisteredMonitor(String monitorName, SystemMonitor monitor) {
		this.monitorName = monitorName;
		this.systemMonitor = monitor;
	}
	
	public String getLockType() {
		return "Registered Monitor (System Lock)";
	}

	public String getName() throws CorruptDataException {
		return monitorName;
	}
	

	/**
	 * Callers test for -1, not null, to tell that no object is locked.
	 */
	public Long getObjectAddress() {
		// Return -1 for null address.
		return new Long(-1);
	}

	public JavaThreadProxy getOwner() throws CorruptDataException {
		return systemMonitor.getOwner();
	}

	public Iterator getNotifyWaiters() {
		return systemMonitor.getNotifyWaiters();
	}
	
	public Iterator getEnterWaiters() {
		return systemMonitor.getEnterWaiters();
	}

	public JavaObjectProxy getObject() {
		// A registerd monitor isn't on a java object
		return null;
	}

	public boolean equals(Object other) {
		boolean result = false;
		// Equal only to an effigy wrapping a RegisteredMonitor with an equal systemMonitor and the
		// same name.
		if (other instanceof JavaMonitorEffigy) {
				JavaMonitorEffigy otherMonitorProxy = (JavaMonitorEffigy)other;
	            // Get the actual proxy from the effigy
				JavaMonitorProxy otherMonitor = otherMonitorProxy.getProxy();
				// Now try to cast this to the correct form.
				if (otherMonitor instanceof RegisteredMonitor) {
					// First test if the same systemMonitor, then test if the same named
					result = ((systemMonitor.equals(((RegisteredMonitor) otherMonitor).systemMonitor) ) && ( monitorName.equals(((RegisteredMonitor) otherMonitor).monitorName) ) );
				}
		} 
			
		return result;
	}

    public int hashCode() {
    	// Combines the same two fields equals compares.
    	return this.systemMonitor.hashCode() ^ this.monitorName.hashCode();
    }
	
}
