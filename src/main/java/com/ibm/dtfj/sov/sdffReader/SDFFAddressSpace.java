/*
 * Reads one address-space record from an SDFF dump file and answers memory reads for it. The
 * constructor reads the record's id and process count from the file's current position. It then
 * loads each process record as an SDFFProcess wrapped in an effigy. Finally it scans the
 * memory-range table, keeping the entries tagged with this space's array position and merging
 * neighbours. The resulting ranges translate dump addresses to memory-file offsets and back, and
 * this object is passed to the DumpReader as its mapper. The read methods delegate to that
 * DumpReader and turn IOExceptions into MemoryAccessExceptions.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.ImageProcessEffigy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.utils.DumpReader;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Mapper;
import com.ibm.dtfj.sov.utils.Trace;
import com.ibm.jvm.ras.dump.format.WordType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

public class SDFFAddressSpace implements AddressSpaceProxy, Mapper  {
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Dumps the id, every merged memory range and every loaded process, for tracing and
		// debugging.
		StringBuffer sb = new StringBuffer();
		sb.append("id " + id + "\n");
		sb.append("There are "+memRanges.length+" Memory Ranges\n");
		for (int i = 0 ; i < memRanges.length; i++) {
			sb.append("Memory Range " + i + "\n");
			sb.append("======================\n");
			sb.append(memRanges[i].toString());
		}
		sb.append("There are "+processes.size()+" Processes \n");
		Iterator internalIterator = processes.iterator();
		while (internalIterator.hasNext()) {
			sb.append("Next Process\n============\n");
			// Each element of processes is an ImageProcessEffigy built in loadProcesses, so its
			// proxy is always an SDFFProcess.
			SDFFProcess process = (SDFFProcess) ((ImageProcessEffigy) internalIterator.next()).getProxy();
			sb.append(process.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Fills memRanges from the MEMRANGES segment that starts at offset and spans length bytes. It
	 * must run after the constructor has set arrayPosition, because that value selects which
	 * entries belong to this address space.
	 */
	private void getMemRanges(RandomAccessFile sdffFile, long offset, long length) {
		Vector memrangesVector = new Vector();
		int ix = 0;
		int count = 0;
		
		Trace.writeToTrace("Entry getMemRanges - offset = "+offset+"  length= "+length);
		
		// see if this Image has MEMRANGES_META
		int has_metadata = 1; 

		boolean hasMetadata = true;
		// the last 8 bytes of the MEMRANGES hold the metadata offset
		long metaData_offs = offset + length - 8; 
		try {
			sdffFile.seek(metaData_offs);			
			// A non-positive value here means the segment carries no metadata block. A positive
			// value is an absolute file offset to that block.
			metaData_offs = sdffFile.readLong();			
			
			if (0 >= metaData_offs )
				has_metadata = 0;
			else  {
				// check for the META eyecatcher
				byte[] b = new byte[8];
				sdffFile.seek(metaData_offs);			
				sdffFile.read(b,0,8);	
				
				String s = new String(b, "ASCII");
				// A wrong eyecatcher is only traced; the metadata offset is still used below to
				// size the table.
				if ( !s.equals(SdffConstants.SEGMENT_Eye_SdffMeta)) 
					Trace.writeToTrace("getMemRanges : invalid METADATA Eyecatcher");
			}
		} catch (IOException ee) {
		    System.out.println("!!!!! IOEXception out of getMemRanges");
			has_metadata = 0;
		}

		// With metadata, the table occupies the bytes between the end of the SdffStd header and
		// the metadata block. Without it, the count is the whole length less the trailing 8-byte
		// offset. For example, a length of 136 with no metadata gives (136 - 8) / 64 = 2 entries.
		if ( 1 == has_metadata )
			count = (int)(length - SdffStd.getSize()) - (int)(offset + length - metaData_offs);
	    else
	        // no metadata so all of MEMRANGES
			count = (int)(length - 8);

		count /= MEMRANGE_SIZE ; 
		
		// Entries start right after the SdffStd header and are MEMRANGE_SIZE bytes apart, although
		// only five longs of each are read.
		long memRangesOffset = offset + SdffStd.getSize();
		MemRange lastRange = null;
		
		Trace.writeToTrace("MEMRANGES START");
		for(int i = 0 ; i < count ; i++) {
			try {			
				sdffFile.seek(memRangesOffset);
				
				long as_id = sdffFile.readLong();

				long giga_offset = sdffFile.readLong();

				long start = sdffFile.readLong();
				long ml = sdffFile.readLong();
				long offs = sdffFile.readLong();
				
				Trace.writeToTrace("--Got start 0x"+Long.toHexString(start)+ " length 0x"+Long.toHexString(ml)+" offset 0x"+Long.toHexString(offs)+" as_id "+as_id+" arrayPosition "+arrayPosition);
				// Entries for other address spaces share the same table and are skipped. Only
				// consecutive matching entries can merge, so the file order of entries decides how
				// many ranges result.
				if (as_id == arrayPosition) {
					if (null != lastRange) {
						if (lastRange.mergeRanges(start, ml, offs)) {
							Trace.writeToTrace("--Merged "+lastRange);
						} else {
							memrangesVector.add(lastRange);
							Trace.writeToTrace("--Added "+lastRange);
							lastRange = new MemRange(start, ml, offs);
							Trace.writeToTrace("--Created "+lastRange);
						}
					} else {
						lastRange = new MemRange(start, ml, offs);
						Trace.writeToTrace("--Created "+lastRange);
					}
				} else {
					Trace.writeToTrace("--Ignoring");
				}
			} catch (IOException e) {
				// A failed entry is traced and skipped; the loop still advances to the next entry
				// slot.
				Trace.writeToTrace(e.toString());
				Thread.dumpStack();
			}
			
			memRangesOffset += MEMRANGE_SIZE;
		}			
		
		// The range still being grown when the loop ends has not been stored yet.
		if (null != lastRange) {
			memrangesVector.add(lastRange);
			Trace.writeToTrace("--Added "+lastRange);
		}

		memRanges = new MemRange[memrangesVector.size()];
		Iterator i = memrangesVector.iterator();
		int j = 0;
		while (i.hasNext()) {
			memRanges[j++] = (MemRange)(i.next());
		}
		Trace.writeToTrace("MEMRANGES END");		
	}
	



	
	/**
	 * Searches the ranges in order and returns the memory-file offset from the first one
	 * containing address, or -1 if none does.
	 */
	public long getOffset (long address) throws IOException {
		for (int i = 0; i < memRanges.length; i++) {
			MemRange range = memRanges[i];			
			long offset = range.addrToOffset(address);
			if (offset != -1) {
				return offset;
			}
		}
		return -1;
	}
	
	/**
	 * Reverse of getOffset: returns the address for the first range whose offset span holds
	 * offset, or -1.
	 */
	public long getAddress(long offset) throws IOException {
		for (int i = 0; i < memRanges.length; i++) {
			MemRange range = memRanges[i];			
			long address = range.offsetToAddr(offset);
			if (address != -1) {
				return address;
			}
		}
		return -1;
	}
	
	/**
	 * One contiguous block of dumped memory and where it lies in the memory file. Both end fields
	 * are inclusive. For example, start 0x1000, length 0x100, offset 0x2000 gives end_address
	 * 0x10FF and end_offset 0x20FF.
	 */
	private class MemRange
	{
		long start_address ;
		long memory_length;
		long end_address;
		long offset;
		long end_offset;
		
		MemRange(long sa, long ml, long offs)
		{
			this.start_address = sa;
			this.memory_length = ml;
			// calc end addresses
			end_address = sa + ml - 1;
			this.offset = offs;
			end_offset = offs + ml - 1;		
		}
		
		/**
		 * Tries to fold the next table entry into this range and returns whether it did. An entry
		 * lying wholly inside is absorbed unchanged. An entry that starts inside or just past the
		 * end extends the range only if its file offset continues at the same distance. For
		 * example, with the range above, sa 0x1100, ml 0x80, offs 0x2100 gives diff 0x100, which
		 * matches. So end_address becomes 0x117F, memory_length 0x180 and end_offset 0x217F.
		 */
		boolean mergeRanges(long sa, long ml, long offs) {
			boolean isMerged = false;
			if ((sa >= start_address) && (sa <= (end_address + 1)) ) {
				if( ( sa+ml-1) <= end_address )
					isMerged = true;
				else {						
					long diff = sa - start_address;
					if ( offs == (offset + diff) ) {							

						// update end
						end_address = sa + ml - 1;
						memory_length = end_address - start_address + 1;
						end_offset = offset + memory_length - 1;
						isMerged = true;
					}
				}
			}
			return isMerged;
		}
		
		/*
		 * convert given address to offset
		 * 
		 */
		long addrToOffset(long address)
		{
			long offs = -1;
			
			if((address >= start_address) && (address <= end_address))
			{
				// With the example range, address 0x1010 maps to 0x2000 + 0x10 = 0x2010.
				offs = offset+(address - start_address);
			}
			
			return offs;
		}
		
		/*
		 * convert given offset to address
		 * 
		 */
		long offsetToAddr(long offs)
		{
			long address = -1;
			if((offs >= offset) && (offs <= end_offset))
			{
				address = start_address+(offs - offset);
			}
			
			return address;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Start Address 0x"+Long.toHexString(start_address)+" length "+memory_length+" end Address 0x"+Long.toHexString(end_address) + " offset "+offset+"\n");
			return sb.toString();
		}

		
	}
		


 
	private ImageProxy image;
	private Vector processes = new Vector();
	private int currentProcessIndex;
	private long id;
	private String platformName;
	
	/**
	 * Set once by getMemRanges at the end of the constructor; getOffset, getAddress and
	 * getImageSections read it.
	 */
	MemRange[] memRanges;
	private RandomAccessFile sdffFile;
	private RandomAccessFile memoryFile;
	DumpReader dumpReader;
	/**
	 * Byte stride between entries of the MEMRANGES table.
	 */
	private static final int MEMRANGE_SIZE = 64; 
	/**
	 * Index of this address space within the dump; it is matched against the as_id of each
	 * memory-range entry.
	 */
	private int arrayPosition;
    private JavaRuntimeProxy jvmProxy;

	/**
	 * Built lazily by getImageSections and then reused.
	 */
	private Vector imageSections = null;

	
	/**
	 * The sdffFile must already be positioned at this address space's id, since reading starts at
	 * its current pointer. A null memoryFile is rejected before any reading.
	 */
	public SDFFAddressSpace(SDFFDump image,long memRangeOffset, long memRangeLength, RandomAccessFile sdffFile, RandomAccessFile memoryFile, 
			int arrayPosition) 
	{		
		this.image = image;
		this.arrayPosition = arrayPosition;
		this.memoryFile = memoryFile;
		this.sdffFile = sdffFile;
		this.platformName = image.getSystemType().toLowerCase();
		// The platform packages name OS/390 "zos".
		if (platformName.equals("os390"))
			platformName = "zos";
		
		if (memoryFile == null) {
			throw new RuntimeException("No memory file");
		}
		this.dumpReader = new DumpReader(memoryFile,image.getWordType(),image.getWordLength(), this);
		int offset;
		byte[] b;
		
		offset = 0;
		// put as_id in id for ADDRSPC			
		try {			
			id = sdffFile.readLong();
			Trace.writeToTrace("ADDRSPC id is: "+id);
			
			long processCount = sdffFile.readLong();
			
			long procsOffs = sdffFile.getFilePointer();			
			
			// Reads ahead to inspect the byte after the first long; the file pointer is restored
			// to procsOffs in both branches.
			long proc_len = sdffFile.readLong();
			
			int streamByte = (int) sdffFile.readByte() ;				

			// move back if no current process index
			if (( 0x50 == streamByte ) )
			{
				Trace.writeToTrace("There appear to be "+processCount+" processes ");
				sdffFile.seek(procsOffs);					
			}
			else
			{				
				sdffFile.seek(procsOffs);
				// When the stream carries an index, it is an int followed by 60 padding bytes.
				// Otherwise currentProcessIndex keeps its default of 0.
				currentProcessIndex = sdffFile.readInt();
				Trace.writeToTrace("There appear to be "+processCount+" processes and current process index is " +currentProcessIndex);
				// read padding				
				b = new byte[60];				
				sdffFile.read(b);				
			}
			
			procsOffs = sdffFile.getFilePointer();
			// loadProcesses returns true on failure. The retry assumes the process records start
			// 64 bytes further on, and because loadProcesses clears the list first, the second
			// pass starts fresh.
			if(loadProcesses(procsOffs, sdffFile, processCount))
			{
				//processes load failed ... retry using different format
				Trace.writeToTrace("First pass at loadProcesses failed ... retry using different format ");
				procsOffs += 64;
				if (loadProcesses(procsOffs, sdffFile, processCount)) {
					//processes load failed again ... give up
					ErrorLog.output("PROCESSS eyecatcher invalid\nFurther failures expected");
				}
			}
		} catch (IOException e) {
		  ErrorLog.output("IOException "+e);
		  Thread.dumpStack();
		}
		
		// Memory ranges are read last, after the process records.
		getMemRanges(this.sdffFile, memRangeOffset, memRangeLength);
	}
	
	/**
	 * Reads the count stored just after the SdffStd header at offset, then skips an as_id long and
	 * checks the ADDRSPC eyecatcher. It returns 0 if the eyecatcher differs or any read fails.
	 */
	public static int countThem(long offset, RandomAccessFile sdffFile)
	{
		int count = 0;
		// seek to item count and read it			
		long ranges_offs;
		byte[] b = new byte[8];
		ranges_offs = offset + SdffStd.getSize(); 
		
		try {			
			sdffFile.seek(ranges_offs);
			count = (int)sdffFile.readLong();
			//..as_id
			sdffFile.readLong();	
		
			// read eyecatcher for ADDRSPC
			sdffFile.readFully(b);
			if (!(new String(b).equals(SdffConstants.SEGMENT_Eye_SdffAs)))
			{
				ErrorLog.output("ADDRSPC eyecatcher invalid");
				count = 0;		
			}			
		}			
		catch  (IOException e) {
			System.out.println("\nIOException caught in SDFFAddressSpace:countThem");		
			count = 0;
		}
		
		return count;
	}
	
	public Iterator getProcesses() {
		return processes.iterator();
	}

	public String id() {
		return Long.toString(id);
	}
	
	/**
	 * Wraps an address in a pointer effigy so that a MemoryAccessException can report where the
	 * read failed.
	 */
	private ImagePointer getImagePointer(long address) {
		ImagePointerEffigy ip = (ImagePointerEffigy) (Effigy.create("ImagePointerEffigy", getPointer(address), this, this.getPlatformName()));
		return ip;
	}
	

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readBytes(long, long)
	 */
	public byte[] readBytes(long address, long size) throws MemoryAccessException {
		// Each read method below follows this pattern: it delegates to the DumpReader and turns an
		// IOException into a MemoryAccessException carrying the failing address.
		try {
			return dumpReader.readBytes(address,size);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readByte(long)
	 */
	public long readByte(long address) throws MemoryAccessException {
		try {
			return dumpReader.readByte(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readInt(long)
	 */
	public long readInt(long address) throws MemoryAccessException {
		try {
			return dumpReader.readInt(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readLong(long)
	 */
	public long readLong(long address) throws MemoryAccessException  {
		try {
			return dumpReader.readLong(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readShort(long)
	 */
	public long readShort(long address) throws MemoryAccessException {
		try {
			// Delegates to the DumpReader's Short method for the 2-byte read.
			return dumpReader.Short(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readPointer(long)
	 */
	public long readPointer(long address) throws MemoryAccessException {
		try {
			return dumpReader.readPointer(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readString(long)
	 */
	public String readString(long address) throws MemoryAccessException {
		try {
			return dumpReader.readString(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#readCharArray(long)
	 */
	public char[] readCharArray(long address) throws MemoryAccessException {
		try {
			return dumpReader.readCharArray(address);
		} catch (IOException e) {
			ImagePointer p = getImagePointer(address);
			throw new MemoryAccessException(p,"IOException "+e + ", could not read address 0x"+Long.toHexString(address));
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#getCurrentProcess()
	 */
	public ImageProcess getCurrentProcess() {
		// Uses the index read in the constructor, which is 0 when the stream held none.
		return (ImageProcess)(processes.get(currentProcessIndex));
	}

	public ImageProcessProxy getCurrentProcessProxy() {
		return ((ImageProcessEffigy)processes.get(currentProcessIndex)).getProxy();
	}
	
	/**
	 * Walks procCount process records laid end to end from procOffset. Each starts with a long
	 * length and an 8-byte eyecatcher, and the next one begins length bytes later. It returns true
	 * if an eyecatcher mismatches or a read fails, leaving any processes already added in the
	 * list.
	 */
	private boolean loadProcesses(long procOffset, RandomAccessFile sdffFile, long procCount) {
		boolean eyecatcher_invalid = false;
		long offset = procOffset;
		long processSize = 0;
		byte[] b = new byte[8];
		
		//process all processes
		try {	
			processes.clear();
			for (int i = 0; i < procCount; i++) {
				
				Trace.writeToTrace("Checking PROCESS with index "+i);
				
				//get process size
				sdffFile.seek(offset);
				processSize = sdffFile.readLong();
				
				Trace.writeToTrace("Process length is "+processSize);
				
				// check PROCESS eyecatcher
				Trace.writeToTrace("Checking PROCESS eyecatcher @ offset "+sdffFile.getFilePointer());
				sdffFile.readFully(b);				
		
				if (!(new String(b).equals(SdffConstants.SEGMENT_Eye_SdffProc)))
				{
					eyecatcher_invalid = true;
					// Setting i past the bound ends the loop after this pass without adding the
					// bad record.
					i = (int)procCount;
				}
				else
					Trace.writeToTrace("PROCESS eyecatcher is valid");
				
				if (!eyecatcher_invalid) {
					// get copy of within process
					AddressSpaceProxy addressSpaceProxy = getCopy();
					ImageProcessEffigy pie = (ImageProcessEffigy)(Effigy.create("ImageProcessEffigy",new SDFFProcess(offset, processSize, sdffFile, addressSpaceProxy), addressSpaceProxy, this.getPlatformName()));
					processes.add(pie);
					offset += processSize;
				}
			}
		} 
		catch  (IOException e) {
			System.err.println("\nIOException caught in SDFFAddressSpace:loadProcesses");		
			eyecatcher_invalid = true;
		}		
		return eyecatcher_invalid;
	}
	
	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#getMetaData()
	 */
	public byte[] getMetaData() {
		// No metadata bytes are exposed; callers always receive null.
		return null;
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#getRas()
	 */
	public Ras getRas() {
		return image.getRas();
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#getWordLength()
	 */
	public WordLength getWordLength() {
		return image.getWordLength();
	}

	public void setJavaRuntimeProxy(JavaRuntimeProxy jvmProxy) {
		// Stored only for later retrieval through getJavaRuntimeProxy; this class does not use it
		// itself.
		this.jvmProxy = jvmProxy;		
	}

	public JavaRuntimeProxy getJavaRuntimeProxy() {
		return jvmProxy;
	}

	/**
	 * @see com.ibm.dtfj.sov.image.AddressSpaceProxy#getWordType()
	 */
	public WordType getWordType() {
		return this.image.getWordType();
	}
	
	public void setPlatformName(String platformName)
	{
		this.platformName = platformName;
	}
	
	public String getPlatformName()
	{
		return this.platformName;
	}

	public ImagePointerProxy getPointer(long address) {
		return new ImagePointerProxy(address, this);
	}

	public DataObjectDescriptor getDescriptor(String name) {
		return image.getDescriptor(name);
	}

	public Iterator getImageSections() {
		// Builds one section per merged memory range on first call, named by its index. Later
		// calls return an iterator over the same cached list.
		if (this.imageSections == null) {

			imageSections = new Vector(memRanges.length);
			for (int i = 0; i < memRanges.length; i++) {
				ImagePointer startAddress = (ImagePointer)Effigy.create("ImagePointerEffigy",new ImagePointerProxy(memRanges[i].start_address,this), this, this.getPlatformName());			
				imageSections.add(new ImageSectionImpl(startAddress,memRanges[i].memory_length,"Memory Range "+i,false,false,false,false));
			}
		}
		return imageSections.iterator();
	}

	public AddressSpaceProxy getCopy() {
		try {
			// Relies on Object.clone, so the copy shares the ranges, process list, files and
			// DumpReader with this object. If cloning is refused, the error is printed and null is
			// returned.
			return (AddressSpaceProxy)this.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("SDFFAddressSpace.getCopy() couldn't clone oneself.");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hash and equality use only the id, so the copies handed to each process match.
	 */
	public int hashCode() {
		return (int)id;
	}

	public boolean equals(Object o) {
		return o instanceof SDFFAddressSpace && ((SDFFAddressSpace)o).id == id;
	}

}
