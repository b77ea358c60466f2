package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.CommandPlugin;
import com.ibm.jvm.ras.dump.plugins.CommandPluginResponse;

import java.lang.reflect.Method;
import java.util.Vector;

// This is used for native Heap analysis via the Dv Plugin method.
// JVMs implementing the Plugin method will call the doScan() method in this class and this, in turn, calls the appropriate heapScan() method 
// in the relevant plugin.  The heapScan() method calls the DvHeap.createSubHeap() method for each sub heap found by the JVM. 
public class DvHeap {

	/**
	 * DvSubHeap entries in the order the plugin reported them; toString numbers them by this
	 * index.
	 */
	Vector subHeaps = new Vector();
	CommandPluginResponse cpr;
	/**
	 * theOutput - vector containing output strings
	 * Used when native command is being served - works in conjunction with the doOutput() routine.
	 * Note - output should eventually be flushed.
	 */ 
	public Vector theOutput = new Vector();

	/**
	 * gui
	 * Used as an indicator to indicate that the caller is the Dump Viewer Gui and not a token one.
	 */ 
	public Object gui;

	/**
	 * Each cached lookup holds the plugin instance at index 0 and the Method at index 1. A null
	 * value means the lookup has not been done yet.
	 */
	Vector godV = null; // getObjectDetails
	Vector heapScanV = null; //heapScan
	long totalObjectCount = 0;
	
	
	public DvHeap() {
		
		// selfref is static, so reset() always works on the most recently constructed DvHeap and
		// needs one to exist.
		this.selfref = this;
		reset();
		
	}
	
	static DvHeap selfref;

	// Cached Class objects used when looking up the plugin methods
	static Class dvHeapClass;
	static Class dvObjectClass;

	public static void reset() {
		
		DvHeap dvh = DvHeap.selfref;
		dvh.subHeaps.clear();
		dvh.totalObjectCount = 0;
		
	}

	
	
	/**
	 * @param cpr
	 */
	public boolean doScan(CommandPluginResponse cpr) {

		this.cpr = cpr;
		
		// The lookup happens once per instance; dvHeapClass is filled in on first use.
		if (null==heapScanV) {
			heapScanV=DvUtils.findMethodForCurrentSuffix("heapScan", new Class[] {
					dvHeapClass == null ? dvHeapClass=
						classForName("com.ibm.jvm.ras.dump.format.DvHeap") : dvHeapClass});
		}
		
		if (null!=heapScanV) {
			try {
				// The plugin's heapScan receives this instance so it can call createSubHeap, and
				// its Boolean result is returned. Any exception is traced and the method returns
				// false.
				return ((Boolean) ((Method) heapScanV.get(1)).invoke(
						(CommandPlugin) heapScanV.get(0), new Object[] {this}))
						.booleanValue();
			} catch (Exception e) {
				DvUtils.trace("*** Exception trying to find heapScan method supporting "
						+ DvUtils.getSuffix(), 0, true);
				System.out.println("Exception = " + e);
				e.printStackTrace();
				DvUtils.trace(e.toString(), 0, true);
			}
		} else {
			DvUtils.trace("*** Unable to find a heapScan method supporting "
					+ DvUtils.getSuffix(), 0, true);
		}

		return false;
	}

	

	
	/**
	 * One region reported by the plugin. A subHeapEnd of -1 means the end is unknown.
	 */
	private class DvSubHeap {
		
		private String subHeapName;
		private long subHeapStart;
		private long subHeapEnd;
		private DvThread thread;
		private long objCount;
		private boolean subHeapNormalTraversal;
		
		
		public DvSubHeap(long subHeapStart, long subHeapEnd, String subHeapName, DvThread thread, long objectCount, boolean subHeapNormalTraversal) {
		
			this.subHeapName = subHeapName;
			this.subHeapStart = subHeapStart;
			this.subHeapEnd = subHeapEnd;
			this.thread = thread;
			this.objCount = objectCount;
			this.subHeapNormalTraversal = subHeapNormalTraversal;
			
		}
		
		public String toString() {
		
			StringBuffer sbr = new StringBuffer();
			sbr.append("\n"+subHeapName);
			
			if (null!=thread) {
				sbr.append(thread.getThreadName(null));
			}
		
			sbr.append("\n\tstart address: 0x"+Long.toHexString(subHeapStart));
			
			// E.g. start 0x1000, end 0x3000 prints size 0x2000 8192. An end of -1 prints no size.
			if (subHeapEnd!=-1) {
				sbr.append("\n\tend   address: 0x"+Long.toHexString(subHeapEnd));
				sbr.append("\n\theap  size   : 0x"+Long.toHexString(subHeapEnd-subHeapStart)+"  "+(subHeapEnd-subHeapStart));
			} else
				sbr.append("\n\tend   address: un-measured (non meaningful)");
			
			sbr.append("\n\tObjects found : "+objCount);
			sbr.append("\n");		//separator
			return sbr.toString();
			
		}
		
	}

	/** 
	 * Records a sub heap and adds its object count to the total.
	 * @param start
	 * @param soe
	 * @param subHeapName
	 */
	public void createSubHeap(long start, long soe, String subHeapName, DvThread thread, long objectCount, boolean subHeapNormalTraversal) {
		
		// totalObjectCount keeps accumulating across calls until reset() zeroes it.
		DvSubHeap dvsh = new DvSubHeap(start, soe, subHeapName, thread, objectCount, subHeapNormalTraversal );
		subHeaps.add(dvsh);
		this.totalObjectCount += objectCount;
		
	}
	
	/**
	 * @param jvmId
	 * @return all sub heaps when jvmId is -1, otherwise an empty Vector
	 */
	public Vector getSubHeapsIndexesForJvm(long jvmId) {
		// For -1 the live vector is returned, not a copy, so changes made by the caller alter this
		// heap.
		if (-1==jvmId) return subHeaps;
		
		int shc = subHeaps.size();
		Vector subHeaps = new Vector();
		
		for (int i=0; i<shc; i++) {
			DvSubHeap dvsh = (DvSubHeap) this.subHeaps.get(i);
			// TODO: how are we going to accommodate jvmId
		}
		
		
		return subHeaps;
	}


	public String toString() {
		return toString(subHeaps);
	}

	/** Return string value representation of this Heap, containing details of all the sub heaps it consists of
	 * 
	 * @param subHeaps
	 */
	public String toString(Vector subHeaps) {
		
		StringBuffer sbr = new StringBuffer();
		
		sbr.append("\n=================================");
		for (int i=0; i<subHeaps.size(); i++ ) {
			
			sbr.append("\n======= heap component: " + i + "=======");
			sbr.append(((DvSubHeap)subHeaps.get(i)).toString());
		
		}
		
		sbr.append("\n=================================");
		
		return sbr.toString();
	}

	
	/**
	 * doOutput - output text to vector and flush it if required.
	 * Add text (passed as a String in the given parameter) to the theOutput vector.  If the value of the flush
	 * parameter has been set to "true" and the gui object is null, then output the entire vector to
	 * the client.
	 * @param output - The text to be appended to std. output.
	 * @param flush  - A value of true indicates the text should be flushed.
	 */
	public void doOutput(String output, boolean flush) {
		theOutput.add(output);
		// Output is sent only when flushing with no gui set; cpr must already be set by doScan.
		// With a gui, text stays in theOutput for the caller.
		if (flush && null==gui) {
			cpr.output(theOutput);
			theOutput.clear();
		}
	}

	/**
	 * Checks all memory regions that add to this heap and returns the name of the Heap that the passed address may be from.
	 * Note - the returned name may not be associated with the heap the the critical data has been placed into.
	 * @param dataAddr
	 * @return the sub heap name, or null if the address is in no known sub heap
	 */
	public String establishHeapName(long dataAddr ) {
		
		for (int i=0; i<subHeaps.size(); i++) {
			
			DvSubHeap dvsh = (DvSubHeap) subHeaps.get(i);
			
			// Both ends are inclusive, and the first matching sub heap wins.
			if ( (dataAddr >= dvsh.subHeapStart) &&
					(dataAddr <= dvsh.subHeapEnd)) {
				
				//main goal now - return just heap down to thread level details rather than the map details, unless not known  
				
				String mapName = dvsh.subHeapName;

				if (null!=dvsh.thread)
					mapName += " (thread= "+dvsh.thread.id();
				
				return mapName;
			}
			
		}
		
		return null;
	}
	
	/** The DvHeap of this class should have details of all subheaps including heap name etc.  If the given address is not within
	 * a subheap region detailed by the DvHeap, then "??????" is used for the heap name.
	 * @param dataAddr
	 */
	public DvObject getObjectDetails(long dataAddr) {
		
		DvObject dvo = new DvObject();
		dvo.address = dataAddr;
		
		if (null==godV) 
			godV = DvUtils.findMethodForCurrentSuffix("getObjectDetails", new Class[] { dvObjectClass == null ? dvObjectClass=
				classForName("com.ibm.jvm.ras.dump.format.DvObject") : dvObjectClass, dvHeapClass == null ? dvHeapClass=
				classForName("com.ibm.jvm.ras.dump.format.DvHeap"): dvHeapClass});

		if (null!=godV) {
			try {
				
				((Method) godV.get(1)).invoke((CommandPlugin) godV.get(0),
						new Object[] { dvo, this });
				// heapName is set only after the plugin call succeeds. On a missing method or an
				// exception, dvo carries just the address.
				dvo.heapName = establishHeapName(dataAddr);
				
				if (null==dvo.heapName)
					dvo.heapName = "??????";
				
				return dvo;
			} catch (Exception e) {
				DvUtils.trace("*** Exception trying to find getObjectDetails supporting " + DvUtils.getSuffix(), 0, true);
				DvUtils.trace(e.toString(), 0, true);
			}
		} else
			DvUtils.trace("*** Unable to find a getObjectDetails method supporting " + DvUtils.getSuffix(), 0, true);
		
		return dvo;
	}

	public String getObjectSummary() {
				
		StringBuffer sbf = new StringBuffer("\n\n Objects Summary\n ===============\n"); 
		int shc = subHeaps.size();
		
		for (int i=0; i<shc; i++) {
			
			sbf.append( subHeaps.get(i).toString() );
			
		}
		
		sbf.append("\n Total number of objects found via all Heaps     = "+this.totalObjectCount);
		
		return sbf.toString();
		
	}

	/**
	 * Turns the checked exception into an Error so this can be called inside field-initialising
	 * expressions.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
