/*
 * Presents a pointer into an address space as the ImagePointer interface over an
 * ImagePointerProxy. The address, the owning address space and the executable, read-only and
 * shared flags are each fetched once and kept. Every typed memory read is passed straight to the
 * proxy with its offset, and any MemoryAccessException or CorruptDataException comes back
 * unchanged. The methods that yield another pointer, add and getPointerAt, pass the proxy's result
 * to Effigy.create with the context and its platform name on every call, and nothing is kept here.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

/**
 * ImagePointer over an ImagePointerProxy. Address, address space and the three memory
 * flags are read once and cached, while memory reads always go to the proxy.
 */
public
class ImagePointerEffigy
extends Effigy
implements ImagePointer
{
	protected	StructuredDataLocator MyDataLocator = null;
	protected	ImagePointerProxy myproxy;
	public		static final String ProxyClassName = "com.ibm.dtfj.sov.image.ImagePointerProxy";
	private		long myAddress;
	/**
	 * The isSet flags mark which primitives have been read, since false and zero are valid
	 * answers; each is set only after the proxy returns, so a DataUnavailable leaves it unset for
	 * a retry.
	 */
	private		boolean isSetAddress = false;
	private		ImageAddressSpaceEffigy myAddressSpace = null;
	private		boolean myExecutable;
	private		boolean isSetExecutable = false;
	private		boolean myReadOnly;
	private		boolean isSetReadOnly = false;
	private		boolean myShared;
	private		boolean isSetShared = false;


	public ImagePointerProxy
	getProxy()
	{
		return myproxy;
	}


	public
	ImagePointerEffigy(ImagePointerProxy proxy,
		AddressSpaceProxy paproxy)
	{
		super(paproxy); // paproxy

		myproxy = proxy;
		if (myproxy == null)	throw new NullPointerException("ImagePointerEffigy Constructor: proxy is null.");
	}



	public int	hashCode(){	return myproxy.hashCode(); }
	public boolean	equals(Object obj){	return myproxy.equals(obj); }

	/* ImagePointer interface methods *******************************************/
	public ImagePointer
	add(long offset)
	{
		// The proxy applies the offset. The result is wrapped again on each call and cast to
		// ImagePointerEffigy, which throws ClassCastException if Effigy.create builds some other
		// type.
		return (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.add(offset), context, context.getPlatformName());
	}

	public long
	getAddress()
	{
		if (!isSetAddress){
			myAddress = myproxy.getAddress();
			isSetAddress = true;
		}
		return myAddress;
	}


	public ImageAddressSpace
	getAddressSpace()
	{
		if (myAddressSpace==null){
			// Kept after the first non-null wrapper, so later calls reuse the same
			// ImageAddressSpaceEffigy object.
			myAddressSpace = (ImageAddressSpaceEffigy)Effigy.create("ImageAddressSpaceEffigy", myproxy.getAddressSpace(), context, context.getPlatformName());
		}
		return myAddressSpace;
	}

	public byte
	getByteAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		return myproxy.getByteAt(offset);
	}

	public double
	getDoubleAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		return myproxy.getDoubleAt(offset);
	}

	public float
	getFloatAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		return myproxy.getFloatAt(offset);
	}

	public int
	getIntAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		return myproxy.getIntAt(offset);
	}

	public long
	getLongAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		return myproxy.getLongAt(offset);
	}

	public ImagePointer
	getPointerAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		// Unlike getAddressSpace, the pointer read at the offset is not kept, so the memory read
		// goes to the proxy on every call.
		return (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", myproxy.getPointerAt(offset), context, context.getPlatformName());
	}

	public short
	getShortAt(long offset)
		throws MemoryAccessException, CorruptDataException
	{
		return myproxy.getShortAt(offset);
	}

	public boolean
	isExecutable()
		throws DataUnavailable
	{
		if (!isSetExecutable){
			myExecutable = myproxy.isExecutable();
			isSetExecutable = true;
		}
		return myExecutable;
	}

	public boolean
	isReadOnly()
		throws DataUnavailable
	{
		if (!isSetReadOnly){
			myReadOnly = myproxy.isReadOnly();
			isSetReadOnly = true;
		}
		return myReadOnly;
	}

	public boolean
	isShared()
		throws DataUnavailable
	{
		if (!isSetShared){
			myShared = myproxy.isShared();
			isSetShared = true;
		}
		return myShared;
	}
}
