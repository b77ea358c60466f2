/*
 * Exposes one Java heap of a dump, described by a name and a base/limit range, as a JavaHeapProxy.
 * A base of -1 marks the system heap: it reports GC type NONE and is walked by
 * SovSystemHeapIterator over a chain of heap extents read from the runtime's globals. Other heaps
 * are walked as one contiguous range by SovHeapIterator. Both iterators step chunk by chunk with
 * HeapChunk.olinkLen, advance to the next eligible object before returning the current one, and
 * return corrupt-data markers in place of objects when reads fail.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.JavaHeapEffigy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;

import java.util.Iterator;
import java.util.Vector;

public class JavaHeapProxyImpl implements JavaHeapProxy
{
	private String name;
	private long base;
	private long limit;

	/**
	 * Reported by getGCType for every heap whose base is not -1.
	 */
	private static final String GC_TYPE = "Mark, Sweep & Compact";

	private AddressSpaceProxy context;
	/**
	 * The runtime's reader, used by the system-heap classes to read the extent globals.
	 */
	private StructuredDataLocator reader;
	private JavaRuntimeProxyImpl jvmProxy;

	public JavaHeapProxyImpl(String name, long base, long limit, AddressSpaceProxy context, JavaRuntimeProxyImpl jvm)
	{
		this.name=name;
		this.base=base;
		this.limit=limit;
		this.context=context;
		this.jvmProxy = jvm;
		this.reader = jvm.getReader();
	}

	public String getName()
	{
		return name;
	}

	public long getBase()
	{
		return base;
	}

	public long getLimit()
	{
		return limit;
	}

	/**
	 * A CorruptDataException raised while building an iterator becomes a one-element iterator
	 * holding that corrupt data, so callers must check element types.
	 */
	public Iterator getObjects(boolean includeLocked)
	{
		try {
			if(base != -1)
				return new SovHeapIterator(base, limit, context, includeLocked);
			else
				return new SovSystemHeapIterator(context, includeLocked);
		}
		catch (CorruptDataException cdex) {
			Vector returnValue = new Vector();
			returnValue.add(cdex.getCorruptData());
			return returnValue.iterator();
		}
	}

	public String getGCType() 
	{
		if(base != -1)
			return GC_TYPE;
		else
			return "NONE";
	}

	/**
	 * Recognises only JavaHeapEffigy arguments and compares their context and base.
	 */
	public boolean equals(Object obj) {
		boolean toReturn = false;
		if(obj instanceof JavaHeapEffigy)
			toReturn = (context.equals(((JavaHeapProxyImpl)((JavaHeapEffigy)obj).getProxy()).context)) && (base == ((JavaHeapProxyImpl)((JavaHeapEffigy)obj).getProxy()).base);
		return toReturn;
	}

	public int hashCode() {
		// Mixes the context hash with the low 32 bits of base.
		return  context.hashCode() ^ (int)base;
	}

	public Iterator getObjects() {
		return getObjects(false);
	}

	public Iterator getLockedObjects() {
		return getObjects(true);
	}

	public Iterator getSections() {
		// These two names get a single contiguous section; any other name, including the system
		// heap's, gets one section per extent.
		if(name.equals("Middleware Heap") || name.equals("Transient Heap")) {
			return getTHandMHSections();
		}
		else
			return getSHSections();
	}

	public Iterator getSHSections() {
		SovSystemHeapSections sshs = new SovSystemHeapSections(context);
		return sshs.getSHSections();
	}
	
	 public Iterator getTHandMHSections() {
        Vector returnValue = new Vector();
        ImagePointerProxy ptr = new ImagePointerProxy(base, context);
        ImagePointerEffigy effigy = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", ptr, context, context.getPlatformName());
        // Example: base 0x1000 and limit 0x5000 give a section size of 0x4000.
        long size = limit - base;
        returnValue.add(new ImageSectionImpl(effigy, size, name, false, false, false, false));
        return returnValue.iterator();
    }

	
	/**
	 * Keeps currentAddress at the next object to return, or at or past heapLimit once the walk is
	 * over.
	 */
	private class SovHeapIterator implements Iterator
	{
		private long currentAddress;
		private long heapLimit;
		private AddressSpaceProxy svhContext;
		private boolean lockedOnly;

		SovHeapIterator(long start, long limit, AddressSpaceProxy ctx, boolean lockedOnly) throws CorruptDataException  {
			currentAddress = start;
			heapLimit = limit;
			svhContext = ctx;
			this.lockedOnly = lockedOnly;
			findNextObject();
		}

		private void findNextObject() throws CorruptDataException {
			while (true) {
				if (currentAddress >= heapLimit) { 	// stop if reached the end
					break;
				}
				if (HeapChunk.isObject(currentAddress, svhContext)) {	// if is an object...
					// With lockedOnly, only chunks that are locked objects stop the scan.
					if (lockedOnly == false || HeapChunk.isLocked(currentAddress, svhContext)) {	// and eligible...
						break;					// finished
					}
				}
				getNextChunk();					// try the next chunk
			}
		}

		private void getNextChunk() throws CorruptDataException {
			long len = HeapChunk.olinkLen(currentAddress, svhContext);
			// -1 means the chunk length could not be read; jumping past the limit makes hasNext
			// false and ends the walk quietly.
			if (len == -1) {					// error
				currentAddress = heapLimit + 1;	// break
			} else {
				currentAddress += len;			// next chunk
			}
		}

		public boolean hasNext() {
			boolean answer = currentAddress < heapLimit;
			return answer;
		}

		/**
		 * Advances before building the result so hasNext already answers for the following call.
		 * The object address is the chunk address plus one word, e.g. a chunk at 0x2000 with an
		 * 8-byte word gives 0x2008. Past the end it returns null.
		 */
		public Object next()
		{
			if(hasNext())
			{
				try {
					long addr = currentAddress;
					getNextChunk();
					findNextObject();
					JavaObjectProxyImpl jvmProxy = JavaObjectProxyImpl.getInstance(
							addr + svhContext.getWordLength().size, svhContext, true);
					return jvmProxy;
				}
				catch (MemoryAccessException mex)
				{		
					return new CorruptDataImpl(mex.getPointer(), mex.getMessage());
				}
				catch(CorruptDataException cdex)
				{
					return cdex.getCorruptData();
				}
			}
			else
				return null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Walks extents from system_heap_this_extent backward through their prev links. The first
	 * extent's upper bound is system_heap_next, and each later one uses its own limit member.
	 */
	private class SovSystemHeapIterator implements Iterator
	{
		private long currentAddress;
		private long heapLimit;
		private long currentExtent;
		private AddressSpaceProxy sshContext;
		private DataObject heapExtentInfoDO;
		private StructuredDataLocator heapExtentInfoReader;
		boolean lockedOnly;
		boolean finished = false;

		SovSystemHeapIterator(AddressSpaceProxy ctx, boolean lockedOnly) throws CorruptDataException
		{
			sshContext = ctx;
			this.lockedOnly = lockedOnly;
			try {
				heapExtentInfoDO = new DataObject(null, "heap_extent_info", sshContext);
				currentExtent = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_this_extent");
				heapExtentInfoDO.setAddress(currentExtent);
				heapExtentInfoReader = heapExtentInfoDO.getReader();
				currentAddress = heapExtentInfoReader.getLong("(Long)base");
				heapLimit = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_next");
				findNextObject();
			} catch (MemoryAccessException mex) {
				throw new CorruptDataException(new CorruptDataImpl(mex.getPointer(), mex.getMessage()));
			}
		}

		private void findNextObject() throws CorruptDataException
		{
			while(! finished)
			{
				// Unlike the contiguous iterator there is no isObject test here; every chunk is a
				// candidate, and only the locked filter applies.
				if (lockedOnly == false || HeapChunk.isLocked(currentAddress, sshContext)) {	// and eligible...
					break;					// finished
				}
				getNextChunk();
			}
		}

		private void getNextChunk() throws CorruptDataException {
			long len = HeapChunk.olinkLen(currentAddress, sshContext);
			if (len == -1) {					// error
				finished = true;				// break
				return;
			}
			currentAddress += len;
			// Crossing the current extent's bound moves to the previous extent.
			if (currentAddress >= heapLimit) {					// end of this extent
				nextExtent();
			}
		}

		public boolean hasNext()
		{
			return !finished;
		}

		private void nextExtent() throws CorruptDataException {
			long heapExtentAddress;
			try {
				heapExtentAddress = heapExtentInfoReader.getLong("(Long)prev");
				// A prev value of zero or below ends the chain.
				if (heapExtentAddress > 0) {
					currentExtent = heapExtentAddress;
					heapExtentInfoDO.setAddress(currentExtent);
					currentAddress = heapExtentInfoReader.getLong("(Long)base");
					heapLimit = heapExtentInfoReader.getLong("(Long)limit");
				} else {
					heapLimit = 0;
					currentAddress = 1;
					finished = true;
				}
			} catch (MemoryAccessException mex) {
				// Marks the walk finished before throwing so hasNext stops returning true.
				finished = true;
				throw new CorruptDataException(new CorruptDataImpl(mex.getPointer(), mex.getMessage()));
			}
		}


		public Object next()
		{
			if(hasNext())
			{
				try {
					// Computed before advancing, because getNextChunk moves currentAddress on.
					long addr = currentAddress + sshContext.getWordLength().size;
					getNextChunk();
					findNextObject();
					JavaObjectProxyImpl jvmProxy = JavaObjectProxyImpl.getInstance(
							addr, sshContext, false);
					return jvmProxy;
				}
				catch (MemoryAccessException mex)
				{		
					return new CorruptDataImpl(mex.getPointer(), mex.getMessage());
				}
				catch(CorruptDataException cdex)
				{
					return cdex.getCorruptData();
				}
			}
			else
				return null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Builds one section per extent in its constructor; a read failure appends a corrupt-data
	 * element and stops the chain.
	 */
	private class SovSystemHeapSections 
	{
		private long currentAddress;
		private long heapLimit;
		private long currentExtent;
		private Vector sections = new Vector();
		private AddressSpaceProxy sshContext;
		private DataObject heapExtentInfoDO;
		private StructuredDataLocator heapExtentInfoReader;
		boolean lockedOnly;
		boolean finished = false;


		SovSystemHeapSections(AddressSpaceProxy ctx)  {
			sshContext = ctx;
			lockedOnly = true;
			try {
				heapExtentInfoDO = new DataObject(null, "heap_extent_info", sshContext);
				currentExtent = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_this_extent");
				heapExtentInfoDO.setAddress(currentExtent);
				heapExtentInfoReader = heapExtentInfoDO.getReader();
				currentAddress = heapExtentInfoReader.getLong("(Long)base");
				heapLimit = reader.getLong("facade.st.(STGlobal*)dataP.st_jab.(Long)system_heap_next");
				ImagePointerProxy ptr = new ImagePointerProxy(
						currentAddress, ctx);
				ImagePointerEffigy effigy = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", ptr, sshContext, sshContext.getPlatformName());
				// The first section spans from the extent base to system_heap_next, not to the
				// extent's own limit.
				sections.add(new ImageSectionImpl(effigy, heapLimit - currentAddress, null, false, false, false, false));	
				// Each nextExtent call adds one section until the prev chain ends or a read fails.
				while(!finished) {
					nextExtent();
				}
			} catch (CorruptDataException cdex) {
				sections.add(cdex.getCorruptData());
			} catch (MemoryAccessException mex) {		
				sections.add(new CorruptDataImpl(mex.getPointer(), mex.getMessage()));
			}
		}


		private void nextExtent() throws CorruptDataException {
			long heapExtentAddress;
			try {
				heapExtentAddress = heapExtentInfoReader.getLong("(Long)prev");
				if (heapExtentAddress > 0) {
					currentExtent = heapExtentAddress;
					heapExtentInfoDO.setAddress(currentExtent);
					currentAddress = heapExtentInfoReader.getLong("(Long)base");
					heapLimit = heapExtentInfoReader.getLong("(Long)limit");
					ImagePointerProxy ptr = new ImagePointerProxy(currentAddress, context);
					ImagePointerEffigy effigy = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", ptr, sshContext, sshContext.getPlatformName());
					sections.add(new ImageSectionImpl(effigy, heapLimit - currentAddress, null, false, false, false, false));	
				} else {
					heapLimit = 0;
					currentAddress = 1;
					finished = true;
				}
			} catch (MemoryAccessException mex) {
				finished = true;
				throw new CorruptDataException(new CorruptDataImpl(mex.getPointer(), mex.getMessage()));
			}
		}

		/**
		 * Returns an iterator over the prebuilt list; the outer getSHSections makes a new instance
		 * per call, so each call rereads the extents.
		 */
		public Iterator getSHSections() {
			return sections.iterator();
		}
	}
}
