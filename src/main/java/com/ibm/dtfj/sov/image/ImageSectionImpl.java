package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.sov.Effigy;

/**
 * A fixed description of one memory region. The three attribute flags are answered only when
 * hasAttributes was true at construction.
 */
public class ImageSectionImpl implements ImageSection {

	private ImagePointer myBaseAddress;
	private long mySize;
	private String myName;
	private boolean myIsExecutable;
	private boolean myIsReadOnly;
	private boolean myIsShared;
	private boolean myHasAttributes;
	
/**
	 * @param baseAddress_
	 * @param size_
	 * @param name_
	 * @param isExecutable_
	 * @param isReadOnly_
	 * @param isShared_
	 * @param hasAttributes_
	 */
	public ImageSectionImpl(
				ImagePointer baseAddress_, 
				long size_, 
				String  name_, 
				boolean isExecutable_, 
				boolean isReadOnly_, 
				boolean isShared_, 
				boolean hasAttributes_
				) {
		myBaseAddress = baseAddress_;
		mySize = size_;
		myName = name_;
		myIsExecutable = isExecutable_;
		myIsReadOnly = isReadOnly_;
		myIsShared = isShared_;
		myHasAttributes = hasAttributes_;
	}
	
	/**
	 * Builds the base ImagePointer from a raw address in the given address space.
	 * @param proxy The proxy construct needed to get an impl ImagePointer (this caller may already have 
	 * the appropriate impl ImagePointer to pass in directly)
	 * @param aBaseAddress
	 * @param aSize
	 * @param aName
	 * @param isExecutable_
	 * @param isReadOnly_
	 * @param isShared_
	 * @param hasAttributes_
	 */
	public ImageSectionImpl(
				AddressSpaceProxy proxy, 
				long aBaseAddress, 
				long aSize, 
				String aName, 
				boolean isExecutable_, 
				boolean isReadOnly_, 
				boolean isShared_, 
				boolean hasAttributes_
				) {
		// code below only done to force the casting
		Object tempImagePointerProxy = null;
		// Wraps the raw address in a proxy and then in an ImagePointerEffigy, so the base address
		// is a real ImagePointer. The proxy must be non-null, since its platform name is read.
		tempImagePointerProxy = (Object) new ImagePointerProxy(aBaseAddress, (AddressSpaceProxy)proxy);
		myBaseAddress = (ImagePointer) Effigy.create("ImagePointerEffigy", (ImagePointerProxy) tempImagePointerProxy, 
				(AddressSpaceProxy) proxy,	((AddressSpaceProxy) proxy).getPlatformName());
		mySize = aSize;
		myName = aName;
		myIsExecutable = isExecutable_;
		myIsReadOnly = isReadOnly_;
		myIsShared = isShared_;
		myHasAttributes = hasAttributes_;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageSection#getBaseAddress()
	 */
	public ImagePointer getBaseAddress() {
		return myBaseAddress;
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageSection#getSize()
	 */
	public long getSize() {
		return mySize;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageSection#getName()
	 */
	public String getName() {
		return myName;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageSection#isExecutable()
	 */
	public boolean isExecutable() throws DataUnavailable {
		// Without attributes the flag passed in is ignored and DataUnavailable is thrown, so
		// "unknown" stays distinct from false. isReadOnly and isShared follow the same rule.
		if (!myHasAttributes){
			throw new DataUnavailable("ImageSection at 0x" + Long.toHexString(myBaseAddress.getAddress()) + " does not have isExecutable status.");
		}
		return(myIsExecutable);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageSection#isReadOnly()
	 */
	public boolean isReadOnly() throws DataUnavailable {
		if (!myHasAttributes){
			throw new DataUnavailable("ImageSection at 0x" + Long.toHexString(myBaseAddress.getAddress()) + " does not have isReadOnly status.");
		}
		return(myIsReadOnly);
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.image.ImageSection#isShared()
	 */
	public boolean isShared() throws DataUnavailable {
		if (!myHasAttributes){
			throw new DataUnavailable("ImageSection at 0x" + Long.toHexString(myBaseAddress.getAddress()) + " does not have isShared status.");
		}
		return(myIsShared);
	}
	
	public String toString(){
		// Name and decimal address are joined with no separator: "text" at 4096 prints "text4096".
		return myName+myBaseAddress.getAddress();
	}

}
