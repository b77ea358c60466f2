/*
 * Configures the shared system monitor reader with the field paths used to locate a monitor's
 * owner, entry count and waiter queue in a dump.
 */
package com.ibm.dtfj.sov.java.imp.linux;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor {
	
	public SystemMonitor(
			long systemMonitorAddr,
			JavaRuntimeProxyImpl jvmProxy,
			AddressSpaceProxy asProxy)
	throws CorruptDataException {
		super(systemMonitorAddr, jvmProxy, asProxy);
		// The paths are assigned only after super(...) completes, so the superclass constructor
		// cannot have used these values.
		ownerSpec = "(Long)monitor_owner";
		entryCountSpec = "entry_count";
		monitorWaiterSpec = "monitor_waiter";
		queueHeadSpec = "mwait_queue.(Long)head";
		waitingThreadSpec = "(Long)waiting_thread";
		nextWaiterSpec = "(Long)next";
	}
}
