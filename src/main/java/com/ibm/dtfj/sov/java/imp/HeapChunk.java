package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

class HeapChunk {
	/**
	 * threadMask keeps bits 16 to 30 and monitorMask keeps bits 8 to 30. The int lock word is
	 * sign-extended when masked with shapeMask, so that test is nonzero exactly when bit 31 is
	 * set.
	 */
	private final static long threadMask = 	2147418112;	//0x7fff0000L;
	private final static long monitorMask = 2147483392L;	//0x7fffff00L;
	private final static long shapeMask    = -2147483648;	//0xffffffff80000000L;
	private final static long threadShift = 16;
	private final static long monitorShift = 8;
	private final static long OBJECTGRAIN = 8;

	
	// static helpers only
	private HeapChunk(){}
	
	/**
	 *  Are we in a chunk at this address containing live data or possibly an
	 *  object? If not then inspecting around here will return corrupt data.
	 * @return false if there is no object.
	 * @throws CorruptDataException if the chunk cannot be identified as being there or not.
	 */
	static boolean isObject(long address, AddressSpaceProxy context) throws CorruptDataException{
		return context.getJavaRuntimeProxy().isLiveChunk(address);
	}
	
	/**
	 * @return true if the object at the address is locked, false if it is unlocked
	 * or there is no object.
	 * @throws CorruptDataException if the lock word could not be read
	 */
	static boolean  isLocked(long address, AddressSpaceProxy context) throws CorruptDataException{
		// With no live chunk at the address, the answer is unlocked and no lock word is read.
		if (isObject(address, context) == false)
			return false;

		
		int lockWord;
		try {
			// The lock word lies two words past the object address, e.g. address + 16 with 8-byte
			// words.
			lockWord = (int)context.readInt((long)(address + context.getWordLength().size * 2));			
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		if ((lockWord & shapeMask) == 0) {
			// shape bit clear: check the owning thread bits
			if ((((int)(lockWord & threadMask) >> threadShift)) == 0) {
				return false;
			} else {
				return true;
			}
			
		} else {
			// shape bit set: check the monitor bits
			if ((((int)(lockWord & monitorMask) >> monitorShift)) == 0) {
				return false;
			} else {
				return true;
			}
			
		}
	}	

	
	
	/**
	 * Returns the chunk length recorded for the TLH, or, if there is none,
	 * the header word at the address with the two top bits and the
	 * object grain bits cleared.
	 * @throws CorruptDataException if tlhChunkLength is -1 but the header
	 * cannot be read.
	 */
	static long olinkLen(long address, AddressSpaceProxy context) throws CorruptDataException {
		long tlhChunkLength;
		tlhChunkLength = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).tlhChunkLength(address);

		// A TLH chunk length takes precedence, and -1 means none was recorded.
		if (tlhChunkLength != -1)
			return tlhChunkLength;
		long der_1;
		// calculate the objects length from the objects header
		
		try {
			der_1 = (long)context.readPointer(address);
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		
	    int der_width = context.getWordLength().size;
	    // With 4-byte words this clears bits 31 and 30 and the three grain bits. For example, the
	    // header 0x80000029 gives 0x28, which is 40.
	    return der_1 & ~(long)  
	    		(
	    				0  			|
	    				          (1L<<(der_width * 8 - 1)) | 
	    				          (1L<<(der_width * 8 - 2)) | 
	    				          OBJECTGRAIN - 1
	    		       );
	    
	}

}
