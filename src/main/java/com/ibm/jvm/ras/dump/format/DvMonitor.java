package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.DvGeneralSov;
import com.ibm.jvm.ras.dump.plugins.DvObjectsCommands;

import java.util.Vector;

/**
 * Monitor view built from dump control blocks. Each instance registers itself in
 * DvMonitorsRepository, keyed by hex address and, when it has a sysmon, by hex sysmon.
 */
public class DvMonitor {

	private long monAddr = 0;			// address of the monitor
	private long sysMon = 0;			// sysmon address
	private long ownerAddr = 0;			// owner thread address
	private long waitQ1 = 0;			// first waitq address
	private long waitQ2 = 0;			// 2nd waitq address
	private String ownerThreadID = null;	// owner thread ID
	private String ownerName = null;	// owner thread name
	private Vector waiterAddr = new Vector();		// list of waiting thread addresses
	private Vector waiterThreadID = new Vector();	// list of waiting thread IDs
	private Vector waiterName = new Vector();		// list of waiting thread names
	private Vector enterAddr  = new Vector();		// list of entering threads' addresses
	private Vector enterThreadID  = new Vector();	// list of entering threads' IDs
	private Vector enterName  = new Vector();		// list of entering threads' names
	private long objectAddr = 0;		// address of object (if inflated)
	private String nameTag = null;  // display name (name tag)
	private String category ;
	/**
	 * ref to address space
	 */
	private DvAddressSpace as;
	
	int ptrLength=4;

	/*
	 * Trace callers calling in to this constructor
	 * Also add this new monitor to the hashtables stored in DvMonitorsRepository, which help us easily look up
	 * a monitor for a given address
	 */
	public DvMonitor( long monAddr,
					  boolean inflated,
					  DvAddressSpace as )
	{
		/* Initial stuff */
		DvUtils.writetoTrace("DvMonitor constructor (long "+monAddr+")" );
		// Used to step back from the object address to the header passed to checkForKnownObject.
		this.ptrLength = DvUtils.pointerLength();
		
		long addr= 0;
		this.as = as ;
		// Thread details must be loaded before the owner and entering-thread lookup below.
		DvThreadDetails.processThreads();
		/* Add the monAddr to the data */
		this.monAddr = monAddr ;

		/*
		 * Move the information
		 */
		if (inflated) {
			// Get sysmon address		
			sysMon = DvUtils.getControlBlockField("infl_mon","_sysmon",monAddr,as);
			// Get object address
			this.objectAddr = DvUtils.getControlBlockField("infl_mon","object",monAddr,as);
			// Translate object contents
			if ( DvObjectsCommands.checkForKnownObject(this.objectAddr-this.ptrLength) )
				this.nameTag = DvGeneralSov.processObjectName(this.objectAddr,
											as,
											null,
											new ReaderProxy(as));
			else {
				DvUtils.writetoTrace("DvMonitor warning: unknown object at: 0x"+Long.toHexString(this.objectAddr-this.ptrLength) );
			}
		} else {
			// Get sysmon address
			sysMon = DvUtils.getControlBlockField("reg_mon","mid",monAddr,as);
			// Get name
			addr = DvUtils.getControlBlockField("reg_mon","name",monAddr,as);
			try 
			{
				// Reads at most 256 bytes. If the address cannot be read, nameTag stays null.
				this.nameTag = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(addr), 256));
			} catch (DvAddressException dve) {
				DvUtils.writetoTrace("DvMonitor warning: DvAddressException nameTag");
			}
		}
		// Registered by address before the sysmon check, so monitors with no sysmon can be found
		// by address only.
		DvMonitorsRepository.monitorsByAddr.put(Long.toHexString(monAddr),this);

		// Without a sysmon there is no owner or wait queue to look up
		if( 0 == sysMon )
			return;

		// Get waitqueue addresses
		// Get owner address
		int sysType = DvConsole.theDump.getSystemType();
		// The queue layout depends on the system type. Type 1 links waiting threads directly, 2
		// and 3 use a waiter queue head, and 4 has separate enter and sleep queues. Unknown types
		// leave the owner and queues at 0.
		switch( DvConsole.theDump.getSystemType() ){
			case -1:
				DvUtils.writetoTrace("DvMonitor warning:  Error SYSTEM IS UNKNOWN ("+sysType+")" );
				break;
			case 1:
				ownerAddr = DvUtils.getControlBlockField("sys_mon","monitor_owner",sysMon,as);
				waitQ1 = DvUtils.getControlBlockField("sys_mon","monitor_waiter",sysMon,as);
				break;
			case 2:
			case 3:
				ownerAddr = DvUtils.getControlBlockField("sys_mon","monitor_owner",sysMon,as);
				waitQ1 = DvUtils.getControlBlockField("sys_mon","mwait_queue","head",sysMon,as);
				break;
			case 4: 
				// enter and sleep wait queues
				ownerAddr = DvUtils.getControlBlockField("sys_mon","monitor_owner",sysMon,as);
				waitQ1 = DvUtils.getControlBlockField("sys_mon","enter_waitq","queue",sysMon,as);
				waitQ2 = DvUtils.getControlBlockField("sys_mon","sleep_waitq","queue",sysMon,as);
				break;
				
			default:
				DvUtils.writetoTrace("DvMonitor warning: Error SYSTEM IS UNKNOWN ("+sysType+")" );
		}
		
		// Entering threads are collected only when there is an owner. Waiters are never filled
		// here, only through addWaiter.
		if (ownerAddr != 0) {
			Object thdet = null;
			// walk the list of threads; check if they own/enter/etc this monitor
			for ( int i = 0; i < DvThreadDetails.getThreadCount(); i++ ) {
				thdet = DvThreadDetails.getThreadDetailsByPosition(i);
				// There is no break because every thread must be visited to collect the entering
				// ones. If several threads match, the last owner match wins.
				if( ownerAddr==DvThreadDetails.getSysThr(thdet) ){
					ownerName = DvThreadDetails.getThreadName(thdet);
					ownerThreadID = DvThreadDetails.getThreadID(thdet);
				}

				if( DvThreadDetails.getEnterMon(thdet) == sysMon )
					addEnter( DvThreadDetails.getSysThr(thdet) );
			}
		}
		
		DvMonitorsRepository.monitorsBySysmon.put(Long.toHexString(this.sysMon),this);
	}
	
	/**
	 * If no thread owns this monitor, and no threads are waiting, return false, else true.
	 */
	 public boolean isOwnedOrWaitedOn()
	 {
	 	// Entering threads are not counted here, only the owner and the queue heads.
	 	if ((this.ownerAddr|this.waitQ1|this.waitQ2) != 0)
	 		return true;
	 	return false;
	 }
	 
	/*
	 *  Get { monitor address, sysmon, owner details, etc}
	 */
	public long getAddress() {
		return monAddr;
	}

	public void addName( String name) {
		this.nameTag = name;
	}
	public String getName() {
		return nameTag;
	}

	/**
	 * Does not update DvMonitorsRepository.monitorsBySysmon.
	 */
	public void addSysMon( long sysmon ) {
		this.sysMon = sysmon;
	}
	
	public long getSysMon() {
		return sysMon;
	}
	
	/**
	 * Any number other than 0 returns the second queue, which only type 4 sets.
	 */
	public long getWaitQ( int number ) {
		if ( number == 0)
			return this.waitQ1;
		else 
			return this.waitQ2;
	}
	
	/**
	 * Steps from one queue node to the next. Unknown system types return 0, which ends a walk.
	 */
	public long getNextWaitQ( long thread ) {
		switch( DvConsole.theDump.getSystemType() ){
			case 1:
				return DvUtils.getControlBlockField("sys_thread","next_waiter",thread,as);
			case 2:
			case 3:
				return DvUtils.getControlBlockField("monitor_waiter","next",thread,as);
			case 4:
				return DvUtils.getControlBlockField("condq","Next",thread,as);
		}

		return 0 ;
	}
	
	/**
	 * Maps a queue node to its thread. For type 1 the node is the thread itself.
	 */
	public long getWaitQThread( long thread ) {
		switch( DvConsole.theDump.getSystemType() ){
			case 1:
				return thread ;
			case 2:
			case 3:
				return DvUtils.getControlBlockField("monitor_waiter","waiting_thread",thread,as);
			case 4:
				return DvUtils.getControlBlockField("condq","thread",thread,as);
		}

		return 0 ;
	}
	
	/*
	 *  Add/get object info if the monitor is inflated
	 */
	public void addObject( long address, String name) {
		this.objectAddr = address;
		this.nameTag = name;
	}
	
	public long getObjectAddress() {
		return this.objectAddr;
	}
	
	public String getObjectName() {
		return this.nameTag;
	}
	
	/*
	 *  Get owner name 
	 */
	public void addOwner(String name,String id) {
		this.ownerName = name;
		this.ownerThreadID = id;
	}
	
	public String getOwnerName() {
		return this.ownerName;
	}

	public String getOwnerThreadID() {
		if( null == this.ownerThreadID)
			return "";
		return this.ownerThreadID;
	}

	public long getOwnerAddress() {
		return this.ownerAddr;
	}

	/*
	 *  Operations relating to the waiter Vectors
	 */
	public void addWaiter( long address ) {
		// Threads unknown to DvThreadDetails are dropped, which keeps the address, name and ID
		// vectors aligned by index.
		Object t2 = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(address));
		
		if( t2 != null ){
			waiterAddr.add(new Long(address));
			waiterName.add(DvThreadDetails.getThreadName(t2));
			
			waiterThreadID.add( DvThreadDetails.getThreadID(t2));
		}

	}
	
	public long getWaiterAddress(int number) {
		// An index past the end returns 0 here, but the name and ID getters throw
		// ArrayIndexOutOfBoundsException.
		if ( number >= waiterAddr.size() ){
			return 0;
		}
		else
			return ((Long)waiterAddr.elementAt(number)).longValue();
	}
	
	public String getWaiterName(int number) {
		return (String)waiterName.elementAt(number);
	}

	public String getWaiterThreadID(int number) {
		// A null thread ID is reported as "".
		if( null == waiterThreadID.elementAt(number) )
			return "";
			
		return (String)waiterThreadID.elementAt(number);
	}

	public long getWaiterSize() {
		return waiterAddr.size();
	}
	
	/*
	 *  Operations relating to the enter Vectors
	 */
	public void addEnter( long address ) {
		Object t2 = DvThreadDetails.getThreadDetailsBySysthr(Long.toHexString(address));			
		if( t2 != null ){
			enterAddr.add(new Long(address));
			enterName.add(DvThreadDetails.getThreadName(t2));
			enterThreadID.add(DvThreadDetails.getThreadID(t2));
		}

	}
	
	public long getEnterAddress(int number) {
		if ( number >= enterAddr.size() )
			return 0;
		else
			return ((Long)enterAddr.elementAt(number)).longValue();
	}
	
	public String getEnterName(int number) {
		return (String)enterName.elementAt(number);
	}

	public String getEnterThreadID(int number) {
		if( null == enterThreadID.elementAt(number) )
			return "";
			
		return (String)enterThreadID.elementAt(number);
	}

	public long getEnterSize() {
		return enterAddr.size();
	}
	

	/**
	 * Entering threads and thread IDs are not included.
	 */
	public String toString() {
		return new String ("inflMonAddr "+Long.toHexString(monAddr)+
				"\n"+
				"sysMon "+Long.toHexString(sysMon)+
				"\n"+
				"waitQ1 "+Long.toHexString(waitQ1)+
				"\n"+
				"waitQ2 "+Long.toHexString(waitQ2)+
				"\n"+
				"ownerAddr "+Long.toHexString(ownerAddr)+
				"\n"+
				"ownerName "+ownerName+
				"\n"+
				"waiterAddr "+waiterAddr+
				"\n"+
				"waiterName "+waiterName+
				"\n"+
				"objectAddress "+Long.toHexString(objectAddr)+
				"\n"+
				"objectName "+nameTag+
				"\n\n");		
	}

}
