/*
 * Presents an address space as a dump-format process. Its threads are the Tcb objects whose type
 * is known, and isJava reports whether any Tcb is Java.
 */
package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvEnvData;
import com.ibm.jvm.ras.dump.format.DvLoaded;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvThread;

import java.util.Vector;

public class Process extends DvProcess {
    AddressSpace addressSpace;

    public DvAddressSpace getAddressSpace() {return addressSpace;}

    public String id() {return addressSpace.id();}

    public DvThread[] getThreads() {
	Tcb[] tcbs = addressSpace.tcbs();
	// A missing Tcb list yields no threads rather than an error.
	if (tcbs == null) {
	    return new DvThread[0];
	}
	Vector v = new Vector();
	for (int i = 0; i < tcbs.length; i++) {
	    Tcb tcb = tcbs[i];
            // Only add Tcbs which we know something about.
	    if (tcb.isKnownType()) {
                v.add(tcb);
            }
	}
	return (DvThread[]) v.toArray(new DvThread[]{});
    }
    
    public boolean isJava() {
	Tcb[] tcbs = addressSpace.tcbs();
	if (tcbs == null) {
	    return false;
	}
	for (int i = 0; i < tcbs.length; i++) {
	    if (tcbs[i].isJava()) return true;
	}
	return false;
    }

    /**
     * Signal, current thread and environment data are fixed answers, and getLoaded throws Error.
     */
    public String getSignal() { return "Unknown"; }
    public DvThread getCurrentThread() { return null; }
    public DvEnvData getEnvData() { return null; }
    public DvLoaded getLoaded() { throw new Error("unimplemented method"); }

    Process(AddressSpace addressSpace) {this.addressSpace = addressSpace;}
}
