/*
 * Reads fields of the STGlobal structure in a dump through one lazily built shared instance. The
 * constructor reaches STGlobal from the current thread's execenv, reads the heap bounds from JVM
 * hints, and registers named groups of fields for display. getSTGlobalData then attaches the
 * detail helpers and scans the sub-pool arrays. getAddressOf gives a field's address in the dump,
 * and the item readers read and cache the value stored there. reset drops the instance, so the
 * next call rebuilds it.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvProcess;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.SubPool;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.WeakHashMap;

public class STGlobalData {

	//=== Inner class ItemGroup ========================================================
	private class ItemGroup {
		private Vector items;

		/**
		 * Takes name/type pairs, e.g. {"gcctr","INT","afctr","INT"} gives two Items. An odd
		 * length, or a type other than INT, LONG or POINTER (case ignored), throws.
		 */
		ItemGroup( String[] itemName ) {
				
			int argLength = itemName.length;

			if ( argLength % 2 != 0 ) {
				throw new RuntimeException("must be even number of strings");
			} else {
				items = new Vector( argLength / 2 );
				for( int i = 0; i < argLength; i+= 2 ) {
					int type;
					if ( itemName[i + 1].equalsIgnoreCase("INT") ) {
						type = INT;
					} else if ( itemName[i + 1].equalsIgnoreCase("LONG") ) {
						type = LONG;
					} else if ( itemName[i + 1].equalsIgnoreCase("POINTER") ) {
						type = POINTER;
					} else {
						throw new RuntimeException("data type must be INT, LONG or POINTER");
					}
					
					items.add( new Item( itemName[i],type ) );
				}	
			}
		}
		
		/**
		 * Prints one "name : value" line per item in the order the pairs were given. Each value is
		 * read through the enclosing instance, so an absent INT or LONG field shows as 0.
		 */
		void reportItems( OutputStrategy outputStrategy ) {
			for ( Iterator  itr= items.iterator(); itr.hasNext(); ) {
				Item item = (Item ) itr.next();
				outputStrategy.output(item.getName()+ " : " + item.getValue());
			}
		}
	}	

	//==== inner class Item ========
	private class Item {
		private String name;
		private int type;

		/**
		 * Any type code other than the three constants throws here, so getValue's switch always
		 * matches a case and its trailing null return is not reached.
		 */
		Item( String name, int type ) {
			this.name = name;
			
			switch ( type ) {

			case INT:
			case LONG:
			case POINTER:
				this.type = type;
				break;
			default:
				throw new RuntimeException("Invalid type");	
			}
		}
		
		/**
		 * Formats the field by its type: decimal for INT and LONG, and hex with a 0x prefix for
		 * POINTER.
		 */
		String getValue() {
			switch ( type ) {

			case INT:
				return Integer.toString( STGlobalData.this.getIntItem( name ));
				
			case LONG:
				return Long.toString( STGlobalData.this.getLongItem( name ));
				
			case POINTER:
				return "0x" + DvUtils.rJustifyZ(Long.toHexString( STGlobalData.this.getAddressItemAsLong( name )),0);
		
			}
			
			return null;	 
		}

		String getName() {
			return name;
		}
	}
	
	
	/**
	 * Created by the first getSTGlobalData call and cleared by reset.
	 */
	static STGlobalData theSTGlobalData = null;
	
	/**
	 * The helpers are built after the constructor returns and are handed the instance.
	 * getSubPoolData runs last because it reads through theSTGlobalData, which must already be
	 * assigned.
	 */
	public static STGlobalData getSTGlobalData() {
		if ( theSTGlobalData == null ) {
			theSTGlobalData = new STGlobalData();
			theSTGlobalData.cpuDetails = new CpuDetails( theSTGlobalData );
			theSTGlobalData.gcHelperDetails = new GcHelperDetails( theSTGlobalData );
			theSTGlobalData.markStackDetails = new MarkStackDetails( theSTGlobalData );		
			theSTGlobalData.getSubPoolData();
		}
		return theSTGlobalData;
	}
	
	//==== SubPool processing ======================================================
	
	private void getSubPoolData( ) {
		int poolSizeActive = 0;
		DvAddress poolSizesAddr;
		
		try {
			// can get poolSize address as it just specifies if subPools in use.
			long poolSizesAddrAsLong = theSTGlobalData.getAddressOf("poolSizes");
			// 0 means getAddressOf could not find or read poolSizes, so sub-pools are treated as
			// inactive.
			if ( poolSizesAddrAsLong == 0 ) {
				subPoolsActive = false;
				return;
			}
			poolSizesAddr = currentAddressSpace.createAddress( poolSizesAddrAsLong );
			// Only the first poolSizes entry is read here; a zero value means sub-pools are not in
			// use.
			poolSizeActive = currentAddressSpace.readInt( poolSizesAddr );
		} catch ( DvAddressException e ) {
			e.printStackTrace();
			return;    // if can't read the poolSize variable nothing more we can do here
		}
		
		// use poolSize to work out if we are using subPool's
		if ( poolSizeActive == 0  ) {
			subPoolsActive = false;
			return;
		}
		subPoolsActive = true;
		// Holds one entry per pools slot read below, plus a final TLHpool entry.
		subPools = new SubPool[33];
		
		// get the rest of the data
		DvAddress poolAddr = currentAddressSpace.createAddress(getAddressOf("pools"));
		DvAddress poolHitAddr = currentAddressSpace.createAddress(getAddressOf("poolHits"));
		DvAddress smoothPoolHitAddr = currentAddressSpace.createAddress(getAddressOf("smoothedPoolHits"));
		// Address of the final pools slot; the walk stops after recording the slot at this
		// address.
		long   lastPool = getAddressItemAsLong("lastPool");
	
		getAddressItemAsLong("TLHstealPool");
	
		getAddressItemAsLong("minTLHstealPool");
		// The walk starts from the first poolSizes entry, and all four addresses then advance in
		// step.
		poolSizesAddr = currentAddressSpace.createAddress(getAddressOf("poolSizes"));
		getIntItem("largePoolsize");
	
		lastSubPoolIndex = 0;

		// Each pass reads one slot from each of four parallel arrays (pools as a pointer, the
		// other three as ints) and stores a SubPool. A read or offset failure ends the walk early
		// and keeps the entries already stored.
		outerloop:
		while ( true ) {
			int poolSize = 0, poolHits = 0, smoothPoolHits = 0;
			long pool = 0;
			try {	
				poolSize =     currentAddressSpace.readInt( poolSizesAddr );
				pool =         currentAddressSpace.readPointer( poolAddr ).getAddressAsLong();
				poolHits =     currentAddressSpace.readInt( poolHitAddr );
				smoothPoolHits = currentAddressSpace.readInt( smoothPoolHitAddr );
			} catch ( DvAddressException e ) {
				e.printStackTrace();
				break outerloop;
			}
			subPools[lastSubPoolIndex] = 
				new SubPool( lastSubPoolIndex, poolAddr.getAddressAsLong(), pool, poolSize, poolHits, smoothPoolHits  );
			lastSubPoolIndex++;
			
			// The check comes after the store, so the slot at lastPool is included. For example,
			// with pools at 0x1000, 8-byte pointers and lastPool 0x1010, slots 0x1000, 0x1008 and
			// 0x1010 are recorded and the index ends at 3.
			if ( poolAddr.getAddressAsLong() == lastPool ) {
				break;	
			}
			try {
				// pools advances by the dump's pointer size; the three int arrays advance by 4
				// bytes each.
				poolAddr.offsetBy( ptrSize );
				poolSizesAddr.offsetBy( INTSIZE );
				poolHitAddr.offsetBy( INTSIZE );
				smoothPoolHitAddr.offsetBy( INTSIZE );
			} catch ( DvAddressException e ) {
				e.printStackTrace();
				break outerloop;
			}
		}
		
		// The index now sits one past the last pool, so the TLHpool entry (with zero counts) takes
		// that slot, and getLastSubPoolIndex reports it.
		subPools[lastSubPoolIndex] = 
			new SubPool( lastSubPoolIndex, 0, getAddressItemAsLong("TLHpool"), 0, 0, 0 );
	}

	/**
	 * The next getSTGlobalData call rereads everything from the current dump.
	 */
	public static void reset() {
		theSTGlobalData = null;
	}
	
	
	
	
	//==== STGlobal fields ===========================================================	

	private DvAddressSpace currentAddressSpace = null;
	/**
	 * Pointer width of the dump's address space in bytes, used as the stride of the pools array.
	 */
	private int ptrSize = 0;
	
	private DvProcess currentProcess = null;
	private DvThread currentThread;
	
	private CTypeObject stGlobal = null;
	/**
	 * True only when the gcThreadsChangeable field reads exactly 1 at construction.
	 */
	private boolean gcThreadsChangeable;
	
	// objects which hold on to substantial chunks of data ...
	private MarkStackDetails markStackDetails;
	private CpuDetails cpuDetails; 
	private GcHelperDetails gcHelperDetails;

	// subPool data
	private boolean subPoolsActive = false;
	private int lastSubPoolIndex;
	private SubPool[] subPools;
	
	/**
	 * Maps each group name to its ItemGroup. A TreeMap, so names list in sorted, case-sensitive
	 * order.
	 */
	private Map allItemGroups;
	/**
	 * Values already read, keyed only by field name and shared by the int, long and pointer
	 * readers. Weak keys let entries drop out, after which the value is simply read again.
	 */
	private WeakHashMap cachedItems;
	
	private long startOfMHeap = 0;
	private long endOfMHeap = 0;
			
	/**
	 * Order matters here: the address space must exist before ptrSize and the STGlobal lookup, and
	 * stGlobal must exist before getIntItem reads gcThreadsChangeable.
	 */
	private STGlobalData() {
		cachedItems = new WeakHashMap(100);
		allItemGroups = new TreeMap();
		
		currentAddressSpace = (DvAddressSpace) DvUtils.
			getAPT ( DvConsole.theDump, "A");
		
		ptrSize = currentAddressSpace.pointerSize();
		
		currentProcess = (DvProcess ) DvUtils.getAPT(
				DvConsole.theDump, "P");
		
		currentThread =(DvThread )  DvUtils.getAPT(
				DvConsole.theDump, "T");

		// Follows execenv.jvmP, then facade.st.dataP, and views the target as an STGlobal
		// structure.
		stGlobal = new CTypeObject( "execenv", currentThread.eeAddress(), currentAddressSpace
				).getField("jvmP").deReference().getField("facade.st.dataP").deReference("STGlobal");

		gcThreadsChangeable = getIntItem("gcThreadsChangeable") == 1;
		
		// Both hints are parsed as hexadecimal.
		startOfMHeap = Long.parseLong( DvUtils.getJVMHint( currentAddressSpace, "CURHEAPMIN"), 16);
		endOfMHeap = Long.parseLong( DvUtils.getJVMHint( currentAddressSpace, "CURHEAPMAX"), 16);
	
		// item groups available for display
		allItemGroups.put("Counters", 
					new ItemGroup( new String[] 
					                {"gcctr", "INT", 
									"afctr", "INT", 
									"overflowctr", "INT"} ));
	
		
		
		// Names and types must come in pairs; a mismatch throws from the ItemGroup constructor
		// while this object is built.
		allItemGroups.put("HeapLimits", 
					new ItemGroup( new String[] 
					                {"MH_expansion_limit", "POINTER", 
									"real_heapbase", "POINTER", 
									"real_heaptop", "POINTER", 
									"real_MH_limit", "POINTER", 
									"real_TH_limit", "POINTER",
									"init_heap_size", "INT",
									"max_heap_size", "INT",
									"MH_heapbase", "POINTER",
									"MH_heaplimit", "POINTER",
									"TH_heapbase", "POINTER",
									"TH_heaplimit", "POINTER"
									 } ));
			
	}
	
	/**
	 * Returns the field's address in the dump, not its value. Any exception, such as a missing
	 * field, yields 0, which callers treat as absent.
	 */
	public long getAddressOf( String name ) {
		long addrAsLong = 0;

		try {
			addrAsLong = stGlobal.getField(name).getAddr();
		} catch ( Exception e ) {
			// field missing or unreadable: report address 0
			addrAsLong = 0;
		}
		
		return addrAsLong;
	}
	
	/**
	 * Reads the pointer stored in the named field and caches it. Returns null when the field has
	 * no address or the read fails; a null is not cached, so later calls try again.
	 */
	public DvAddress getAddressItem( String name ) {
		DvAddress address = (DvAddress )cachedItems.get(name);
		
		if (address != null) {
			return address;
		}	
		
		try {
			DvAddress tmpAddr = currentAddressSpace.createAddress(getAddressOf(name));

			if (tmpAddr.getAddressAsLong() == 0) {
				return null;
			}
		
			// return pointer at address
			address =   currentAddressSpace.readPointer( tmpAddr );
			cachedItems.put(name, address);
		} catch ( Exception e ) {
			address = null;
		} 
		
		return address;
	}
	
	public long getAddressItemAsLong( String name ) {
		return getAddressItem( name).getAddressAsLong();
	}	
		
	//NOTE: Getting longs and ints currently just return the value and make *no* attempt
	//at making sure that the caller gives you back the type that you specifyed.
	public int getIntItem( String name ) {
		// Same cache-then-read pattern for a 4-byte int. An absent or unreadable field returns 0,
		// which looks the same as a stored 0.
		int v = 0;
		
		Integer vc = (Integer )cachedItems.get(name);
	
		if (vc != null) {
			return vc.intValue();
		}
	
		try {
			DvAddress tmpAddr = currentAddressSpace.createAddress(getAddressOf(name));

			if (tmpAddr.getAddressAsLong() == 0) {
				return 0;
			}
	
			// return int at address
			v = currentAddressSpace.readInt(tmpAddr);
			cachedItems.put(name, Integer.valueOf(v));
		} catch ( Exception e ) {
			v = 0;
		} 

		return v; 
	}	
	
	/**
	 * Same cache-then-read pattern for a long; absent or unreadable fields give 0.
	 */
	public long getLongItem( String name ) {
		long v = 0;	
	
		Long vc = (Long )cachedItems.get(name);
	
		if (vc != null) {
			return vc.longValue();
		}
	
		try {
			DvAddress tmpAddr = currentAddressSpace.createAddress(getAddressOf(name));

			if (tmpAddr.getAddressAsLong() == 0) {
				return 0;
			}

			//return long at address
			v = currentAddressSpace.readLong(tmpAddr);
			cachedItems.put(name, Long.valueOf(v));
		} catch ( Exception e ) {
			v = 0;
		}
		return v;
	}

	public boolean isGcThreadsChangeable() {
		return gcThreadsChangeable;
	}
	
	public DvProcess getCurrentProcess() {
		return currentProcess;
	}

	public MarkStackDetails getMarkStackDetails() {
		return markStackDetails;
	}
	
	public CpuDetails getCpuDetails() {
		return cpuDetails;	
	}
	
	public GcHelperDetails getGcHelperDetails() {
		return gcHelperDetails;
	}
	
	public DvAddressSpace getCurrentAddressSpace() {
		return currentAddressSpace;
	}
	
	public int getPtrSize() {
		return ptrSize;
	}

	
	//subPools
	
	public int getLastSubPoolIndex() {
		return lastSubPoolIndex;
	}
		
	/**
	 * When sub-pools are active, valid indexes run from 0 to lastSubPoolIndex inclusive, and the
	 * last one is the TLHpool entry. Any other index returns null.
	 */
	public SubPool getSubPool( int index ) {
		if ( index >= 0 && index <= lastSubPoolIndex ) {
			return subPools[index];
		}
		return null;
	}
	
	public boolean subPoolsActive() {
		return subPoolsActive;
	}


	/**
	 * An unknown name prints a two-line message instead of throwing.
	 */
	public void showItemgroup( String groupName, OutputStrategy outputStrategy ) {
		if ( allItemGroups.containsKey( groupName)) {
			((ItemGroup )allItemGroups.get( groupName)).reportItems( outputStrategy );
		}
		else 
		{
			outputStrategy.output("The ItemGroup " + groupName + " does not exist");
			outputStrategy.output("Try using the list option ...");
		}
	}
	
	public void listItemGroups( OutputStrategy outputStrategy ) {
		for ( Iterator  itr= allItemGroups.keySet().iterator(); itr.hasNext(); ) {
			outputStrategy.output((String ) itr.next());
		}
	}

	/**
	 * Gives group names in sorted order; the iterator is backed by the live key set.
	 */
	public Iterator itemGroupsIterator() {
		return allItemGroups.keySet().iterator();
	}
	
	/**
	 * Type codes for Item; they only need to be distinct.
	 */
	private static final int INT = 1;
	private static final int LONG = 2;
	private static final int POINTER =3;

	/**
	 * Byte stride of the int-valued sub-pool arrays.
	 */
	private static final int INTSIZE = 4;
}
