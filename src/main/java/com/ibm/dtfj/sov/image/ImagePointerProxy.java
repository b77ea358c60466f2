package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;

/**
 * An address paired with the address space it belongs to. Every read goes through that address
 * space at address + offset.
 */
public class ImagePointerProxy {
	
	private long address;
	private AddressSpaceProxy context;

	public ImagePointerProxy(long address_, AddressSpaceProxy context_) {
		this.address = address_;
		this.context = context_;
	}

	public long getAddress() {
		return address;
	}
	
	public AddressSpaceProxy getAddressSpace() {
		return context;
	}
	
	/**
	 * @param offset
	 */
	public ImagePointerProxy add(long offset){
		// Returns a new pointer in the same address space and leaves this one unchanged; long
		// addition wraps on overflow.
		return(new ImagePointerProxy(address +offset, context));
	}
	
	/**
	 * @throws DataUnavailable
	 */
	public boolean isExecutable() throws DataUnavailable {
		// The page attributes always throw DataUnavailable here, so callers must handle that
		// rather than expect a boolean.
		throw new DataUnavailable("ImagePointer.isExecutable() is unimplemented for Sovereign DTFJ");
	}
	
	/**
	 * @throws DataUnavailable
	 */
	public boolean isReadOnly() throws DataUnavailable {
		throw new DataUnavailable("ImagePointer.isReadOnly() is unimplemented for Sovereign DTFJ");
	}
	
	/**
	 * @throws DataUnavailable
	 */
	public boolean isShared() throws DataUnavailable {
		throw new DataUnavailable("ImagePointer.isShared() is unimplemented for Sovereign DTFJ");
	}

	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public ImagePointerProxy getPointerAt(long offset) throws MemoryAccessException, CorruptDataException {
		return (new ImagePointerProxy(context.readPointer(address + offset), context));
	}
		
	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public long getLongAt(long offset) throws MemoryAccessException, CorruptDataException {
		return (context.readLong(address + offset));
	}

	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public int getIntAt(long offset) throws MemoryAccessException, CorruptDataException {
		// The result of the read is narrowed to the Java return type; the short and byte readers
		// below do the same.
		return ((int)context.readInt(address + offset));
	}

	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public short getShortAt(long offset) throws MemoryAccessException, CorruptDataException {
		return ((short)context.readShort(address + offset));
	}
	
	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public byte getByteAt(long offset) throws MemoryAccessException, CorruptDataException {
		return ((byte)context.readByte(address + offset));
	}

	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public float getFloatAt(long offset) throws MemoryAccessException, CorruptDataException {
		// Reinterprets the 32-bit pattern as an IEEE float, with no numeric conversion;
		// getDoubleAt does the same with 64 bits.
		return (Float.intBitsToFloat((int)context.readInt(address + offset)));
	}

	/**
	 * @param offset
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public double getDoubleAt(long offset) throws MemoryAccessException, CorruptDataException {
		return(Double.longBitsToDouble(context.readLong(address + offset)));
	}

	public boolean equals(Object obj)  {
		boolean ret = false;
		// An ImagePointerEffigy is compared through its proxy, which must have an equal address
		// space and the same address.
		if ((obj instanceof ImagePointerEffigy)) {
			obj = ((ImagePointerEffigy) obj).getProxy();
		}
		if ((obj instanceof ImagePointerProxy)) {
			ImagePointerProxy ptr = (ImagePointerProxy) obj;
			ret = context.equals(ptr.context) && address == ptr.address;
		}
		return (ret);
	}

	public int hashCode() {
		// Folds the high and low halves of the address; 0x100000002 contributes 1 ^ 2 = 3 before
		// the XOR with the address-space hash.
		return (context.hashCode() ^ (int)address ^ (int)(address >> 32));
	}

}
