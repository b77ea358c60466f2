package com.ibm.jvm.ras.dump.format;

import java.util.Hashtable;
import java.util.Vector;

/**
 * We use this class to store thread specific information.
 * The getXXX methods give us an insulation so far as the fields in use
 * within the ThreadDetails class are concerned. 
 */
public class DvThreadDetails {
	
	/**
	 * Here, we hold our threads. The order does not matter, it's just an
	 * indexed list which we can then access by array index, 
	 * e.g. threadList.elementAt(5).
	 */
	private static Vector threadList = new Vector();
	
	/**
	 * Here, we store references to the ThreadDetails objects keyed by
	 * sys_thr, thread ident and execenv (all as hex strings).
	 */
	private static Hashtable threadsBySysthr;
	/**
	 * Keys in all three tables are Long.toHexString output: lowercase, no "0x", no leading zeros.
	 * Lookups must pass the same form.
	 */
	private static Hashtable threadsById;
	private static Hashtable threadsByEe;
	
	private static DvAddressSpace as = null;
	/**
	 * Holds the most recently constructed instance. Each constructor call replaces it.
	 */
	public static DvThreadDetails that = null;

	/**
	 * This is the constructor.
	 */
	public DvThreadDetails() {
		// The static address space read by ThreadDetails is also set here, so objects made through
		// createThreadDetails after construction can read sys_thread fields.
		that = this;
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");  
	}
	
	/**
	 * Build the lists of threads for monitor/thread reporting.
	 */
	public static void processThreads() {
		DvUtils.writetoTrace("Entry:DvThreadDetails.processThreads");
		
		/* Problem with this method is that the lists can be built twice.
		 * To get around this, just test if we already have threads. */
		if (0 != threadList.size()) {
			// While threadList holds any entry the tables are never rebuilt, even if the current
			// dump changes.
			return;
		}

		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");  
		
		DvAddress address = null;

		threadsBySysthr = new Hashtable();
		threadsById = new Hashtable();
		threadsByEe = new Hashtable();

		// for every process in this address space
		DvProcess[] procs = as.getProcesses();
		for (int i = 0; i < procs.length; i++) {
			
			DvThread[] threads = procs[i].getThreads();

			for (int j = 0; j < threads.length; j++) {
				if (threads[j].isJava()) {
					CTypeObject thr = new CTypeObject("execenv", 
							  threads[j].eeAddress(), as);

					if ((thr == null) || (as == null) || (threads[j] == null)) {
						DvUtils.writetoTrace("Exit:1 DvThreadDetails.processThreads unexpected NULL variable");
						return;
					}
					// A zero execenv address ends the whole scan, not just this thread. Threads
					// after it are not recorded.
					if (threads[j].eeAddress().getAddressAsLong() == 0)
					{
						DvUtils.writetoTrace("Exit 2: DvThreadDetails.processThreads");
						return;
					}
					
					CTypeObject cts2;
					String threadName;
					long ea = 0;
		            address = null;

					// The thread ident is taken from the lk_thread_local.lk.flc structure of the
					// execenv.
					cts2 = thr.getField("lk_thread_local.lk.flc").getField("thread_ident");
					if (cts2 == null) {
						DvUtils.writetoTrace("Warning: DvThreadDetails.processThreads unexpected NULL variable");
					} else {
						try {
							// The field holds a pointer, so it is dereferenced. A read failure
							// leaves address null and ea zero.
							address = as.readPointer(as.createAddress(cts2.getAddr()));
						} catch (DvAddressException e) {
							DvUtils.writetoTrace("Warning:2 DvThreadDetails.processThreads() DvAddressException getThreadName");
						}
						if (null != address) {
							ea = address.getAddressAsLong();
						} else {
							ea = 0L;
							DvUtils.trace("*** Unexpected event in " +
									"DvThreadDetails.processThreads() \n" +
									" for thread " + threads[j].id() + "(" +
									threads[j].getThreadName(as) + ")" + 
									"\nMight be worthy of further investigation",
									0,true);
						}
						// A zero ident means the thread goes into no list or table.
						if (ea != 0) {
							String ea3;
							
							ea3 = threads[j].getThreadName(as);
							
							threadName = ea3;
							// The ident stored below is ea shifted right 16 bits, e.g. 0x7F3A0000
							// gives 0x7F3A. The shift is signed, so a negative ea stays negative.
							CTypeObject one = thr.getField("sys_thr");
							
							/* Drop the low 16 bits of the thread ident. */
							ThreadDetails x = new ThreadDetails(ea >> 16,
									threadName, thr.getAddr(), 
									one.getAddr(), threads[j].id());
							// And save it in our list and lookup tables.
							threadList.add(x);
							// Example: a sys_thr of 0x1A2B is stored under the key "1a2b".
							long addr = one.getAddr();
							String temp = Long.toHexString(addr);
							threadsBySysthr.put(temp,x);
							threadsById.put(Long.toHexString(x.getThreadIdent()),
											x);
							threadsByEe.put(Long.toHexString(x.getEE()),x);
						}
					}
				} else {
					/* non-Java thread */
					DvUtils.writetoTrace("Warning:DvThreadDetails.processThreads non-Java thread");
				}
			}
		}
		DvUtils.writetoTrace("Warning: DvThreadDetails.processThreads unexpected exception");
	}

	/**
	 * Look up the ThreadDetails by Id.
	 */
	public static Object getThreadDetailsById(String threadId) {
		// processThreads must have reached a process first. Until then the table is null.
		return threadsById.get(threadId);
	}

	/**
	 * Look up the ThreadDetails by Ee.
	 */
	public static Object getThreadDetailsByEe(String ee) {
		return threadsByEe.get(ee);
	}

	/**
	 * Look up the ThreadDetails by position in threadList.
	 */
	public static Object getThreadDetailsByPosition(int threadNumber) {
		// Valid positions run from 0 to getThreadCount() - 1.
		return threadList.get(threadNumber);
	}

	/**
	 * Look up the ThreadDetails by its sys thread.
	 */
	public static Object getThreadDetailsBySysthr(String sysThr) {
		return threadsBySysthr.get(sysThr);
	}

	// Accessors for ThreadDetails objects passed in as Object
	public static void addBlockingThread(Object threadDetails, Object blockingThread) {
		((ThreadDetails)threadDetails).addBlockingThread((ThreadDetails)blockingThread);
	}
	
	public static String getThreadID(Object threadDetails) {
		// Returned when the cast or the call fails.
		String threadID = " -unknown-";
		try {
			// Padding to 10 and then trimming leaves just "0x" followed by the ID.
			threadID = DvUtils.rJustify("0x" + ((ThreadDetails)threadDetails).getThreadID(),10);
			threadID = threadID.trim();
		} catch (Exception e) {
			handleException("getThreadID", threadDetails, e);
		}
		return threadID;
	}
	
	public static long getThreadIdent(Object threadDetails) {
		// -1 marks a failure for ident, sysThr and EE. The monitor getters return 0 instead, which
		// is also the value for no monitor.
		long value = -1;
		try {
			value = ((ThreadDetails)threadDetails).getThreadIdent();
		} catch (Exception e) {
			handleException("getThreadIdent", threadDetails, e);
		}
		return value;
	}
	
	public static long getWaitMon(Object threadDetails) {
		long value = 0;
		try {
			value = ((ThreadDetails)threadDetails).getWaitMon();
		} catch (Exception e) {
			handleException("getWaitMon", threadDetails, e);
		}
		return value;
	}
	
	public static void addWaitMon(Object threadDetails, long monAddr) {
		try {
			((ThreadDetails)threadDetails).addWaitMon(monAddr);
		} catch (Exception e) {
			handleException("addWaitMon", threadDetails, e);
		}
	}
	
	public static long getSysThr(Object threadDetails) {
		long value = -1;
		try {
			value = ((ThreadDetails)threadDetails).getSysThr();
		} catch (Exception e) {
			handleException("getSysThr", threadDetails, e);
		}
		return value;
	}
	
	public static long getEnterMon(Object threadDetails) {
		long value = 0;
		try {
			value = ((ThreadDetails)threadDetails).getEnterMon();
		} catch (Exception e) {
			handleException("getEnterMon", threadDetails, e);
		}
		return value;
	}
	
	public static long getEE(Object threadDetails) {
		long value = -1;
		try {
			value = ((ThreadDetails)threadDetails).getEE();
		} catch (Exception e) {
			handleException("getEE", threadDetails, e);
		}
		return value;
	}
	
	public static void incDeadlocked(Object threadDetails) {
		try {
			((ThreadDetails)threadDetails).incDeadlocked();
		} catch (Exception e) {
			handleException("incDeadlocked", threadDetails, e);
		}
	}
	
	public static void decDeadlocked(Object threadDetails) {
		try {
			((ThreadDetails)threadDetails).decDeadlocked();
		} catch (Exception e) {
			handleException("decDeadlocked", threadDetails, e);
		}
	}
	
	public static Object getBlockingThread(Object threadDetails) {
		ThreadDetails value = null;
		try {
			value = ((ThreadDetails)threadDetails).getBlockingThread();
		} catch (Exception e) {
			handleException("getBlockingThread", threadDetails, e);
		}
		return value;
	}
	
	public static int getDeadlocked(Object threadDetails) {
		// 4 is returned on failure so it differs from the fresh count of 0.
		int value = 4;
		try {
			value = ((ThreadDetails)threadDetails).getDeadlocked();
		} catch (Exception e) {
			handleException("getDeadlocked", threadDetails, e);
		}
		return value;
	}
	
	public static boolean getProcessed(Object threadDetails) {
		boolean value = false;
		try {
			value = ((ThreadDetails)threadDetails).getProcessed();
		} catch (Exception e) {
			handleException("getProcessed", threadDetails, e);
		}
		return value;
	}
	
	public static void setProcessed(Object threadDetails, boolean value) {
		try {
			((ThreadDetails)threadDetails).setProcessed(value);
		} catch (Exception e) {
			handleException("setProcessed", threadDetails, e);
		}
	}
	
	public static String getThreadName(Object threadDetails) {
		String threadName = " -unknown-";
		try {
			threadName = ((ThreadDetails)threadDetails).getThreadName();
		} catch (Exception e) {
			handleException("getThreadName", threadDetails, e);
		}
		return threadName;
	}

	/**
	 * Return the number of elements in threadList.
	 */
	public static int getThreadCount() {
		return threadList.size();
	}
	
	public static Object createThreadDetails(long ti, String name, long ee, 
										long st, String id) {
		return new ThreadDetails(ti, name, ee, st, id);
	}
	
	private static void handleException(String info, 
										Object threadDetails, 
										Exception e) {
		// threadDetails may be null; string conversion prints it as "null".
		DvUtils.trace("*** Exception in " + info + 
					  " for" + String.valueOf(threadDetails), 0,true);
		DvUtils.trace(" Stack: " + e.toString(), 0, true);
	}
	
	/**
	 * This is a utility class which holds information related to a specific
	 * thread. 
	 */
	private static class ThreadDetails {

		/**
		 * Zero means not known, or no monitor.
		 */
		private long thread_ident = 0, execenv = 0, sys_thr = 0, monEnterAddr = 0, monWaitAddr = 0;
		private String thread_name = null;
		private String thread_ID = null;
		private Vector monitorsOwned = new Vector();
		private ThreadDetails blockingThread = null;
		private boolean processed = false;
		private int deadlocked = 0;
		
		public ThreadDetails(long ti, String tn, long ee, long st, String ti_hex) {
			this.thread_ident = ti;
			this.thread_name = tn;
			this.execenv = ee;
			this.sys_thr = st;
			this.thread_ID = ti_hex;
			
        	// get the monitor this thread is entering, depending on system type
			switch (DvConsole.theDump.getSystemType()) {
				case 1 :
					if (sys_thr != 0 ) {
						monEnterAddr = DvUtils.getControlBlockField("sys_thread",
								"enter_monitor", sys_thr, as);
					}
					break;

				case 2 :
				case 3 :
					if (sys_thr != 0) {
						monEnterAddr = DvUtils.getControlBlockField("sys_thread", 
							  "mon_enter", sys_thr, as);
					}
					break;								
			}
		}

		/**
		 * Ident and execenv stay zero and thread_ID null, so getThreadID resolves the ID through
		 * sys_thr.
		 */
		public ThreadDetails(long st, String tn) {
			this((long)0, tn, (long)0, st, null);
		}

		public long getThreadIdent() {
			return thread_ident;
		}

		public String getThreadName() {
			return thread_name;
		}

		public long getEE() {
			return execenv;
		}

		public long getSysThr() {
			return sys_thr;
		}
		
		public long getEnterMon() {
			return monEnterAddr;
		}
		
		public long getWaitMon() {
			return monWaitAddr;
		}
		
		public void addWaitMon(long monAddr) {
			monWaitAddr = monAddr;
		}
		
		public String getThreadID() {
			ThreadDetails otherT;

			// The ID is looked up once through the thread with the same sys_thr and then kept. It
			// stays null if none is found.
			if (null == thread_ID) {
				if (0 != sys_thr) {
					otherT = (ThreadDetails)threadsBySysthr.get(Long.toHexString(sys_thr));
					if (otherT != null) {
						thread_ID = otherT.getThreadID();
					}
				}
			}
			return thread_ID;
		}
		
		public void addBlockingThread(ThreadDetails obj) {
			blockingThread = obj;
		}
		
		public ThreadDetails getBlockingThread() {
			return blockingThread;
		}

		/**
		 * Unbounded counter. decDeadlocked can take it below zero.
		 */
		public void incDeadlocked() {
			deadlocked++;
		}

		public void decDeadlocked() {
			deadlocked--;
		}

		public int getDeadlocked() {
			return deadlocked;
		}

		public boolean getProcessed() {
			return processed;
		}

		public void setProcessed(boolean proc) {
			processed = proc;
		}

		public String toString() {
			String result =
			"thread name "+thread_name+
			" execenv "+Long.toHexString(execenv);
			
			return result;
		}
	}
}
