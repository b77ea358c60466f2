/*
 * Supplies the z/OS field paths for the shared system monitor reader; the entry count comes from
 * monitor_usecount and the waiters from condq and enter_waitq.
 */
package com.ibm.dtfj.sov.java.imp.zos;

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
		ownerSpec = "(Long)monitor_owner";
		entryCountSpec = "monitor_usecount";
		monitorWaiterSpec = "condq";
		queueHeadSpec = "enter_waitq.(Long)queue";
		waitingThreadSpec = "(Long)thread";
		nextWaiterSpec = "(Long)Next";
	}
}
