/*
 * Walks the field blocks of a class block and then of each superclass in turn, yielding one
 * ObjectFieldProxyImpl per field. The object constructor returns every field along the chain,
 * bound to the object's data address and sharedClassId. The class constructor keeps only static
 * fields, filtering them in hasNext. hasNext moves the position to the next wanted field and next
 * consumes it. Read failures end the walk in hasNext but are returned as elements by next.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.Iterator;

/** An iterator over the fields of instances, or over the static fields of a class,
 * walking up through the superclasses.
 */

class FieldIterator implements Iterator {
	private final JavaObjectProxyImpl impl;
	// this is incremented just before a field is returned
	private int currentFieldNo = 0;
	private long maxFields;
	// recorded during iteration on the current class
	private long fieldBlockAddress;
	/**
	 * A single DataObject is reused for every superclass; getSuperClass re-points it with
	 * setAddress instead of creating a new one.
	 */
	private DataObject superClassBlockDO = null;
	private DataObject currentClassBlockDO = null;
	private boolean staticsOnly = false;
	private AddressSpaceProxy context;
	/**
	 * Byte stride between consecutive field blocks, read once from the descriptor and shared by
	 * all iterators; -1 means not yet read.
	 */
	private static int fieldBlockSize = -1;
	
	FieldIterator(JavaObjectProxyImpl _impl) throws CorruptDataException {
		impl = _impl;
		context = impl.getContext();
		
		try {
			if (superClassBlockDO == null) {
				superClassBlockDO = new DataObject(null, "Hjava_lang_Class", context);
			}
			if (fieldBlockSize == -1) {
				fieldBlockSize = DescriptorManager.getDescriptor("fieldblock").getByteSize();
			}
			
			// The field count is read as a short, and fields start at the class block's obj.fields
			// member.
			maxFields = impl.classBlockDO.getReader().getShort("obj.fields_count").shortValue();
			fieldBlockAddress = impl.classBlockDO.getMemberAddress("obj.fields");
			
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		
		currentClassBlockDO = impl.classBlockDO;
	}
	
	public FieldIterator(JavaClassProxyImpl _impl) throws CorruptDataException {
		// This form of constructor is only used for static fields.  
		impl = null;
		
		currentClassBlockDO = _impl.myDataObject;
		context = _impl.context;
		
		try {
			if (superClassBlockDO == null) {
				superClassBlockDO = new DataObject(null, "Hjava_lang_Class", context);
			}
			if (fieldBlockSize == -1) {
				fieldBlockSize = DescriptorManager.getDescriptor("fieldblock").getByteSize();
			}
			
			maxFields = currentClassBlockDO.getReader().getShort("obj.fields_count").shortValue();
			fieldBlockAddress = currentClassBlockDO.getMemberAddress("obj.fields");
			
			staticsOnly = true;
			
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}
		
	
	/**
	 * Returns false, ending iteration, when the superclass pointer is zero or any read fails;
	 * otherwise it resets the count, block address and field number to the superclass.
	 */
	private boolean getSuperClass() {
	
		long superClassAddress = 0;
		try {
			superClassAddress = currentClassBlockDO.getReader().getLong("obj.(Long)superclass");
		} catch (CorruptDataException e) {
			return false;
		} catch (MemoryAccessException e) {
			return false;
		}
		
		if (superClassAddress == 0) {
			// There is no superclass
			return false;
		}
		
		superClassBlockDO.setAddress(superClassAddress);
		currentClassBlockDO = superClassBlockDO;
		try {
			maxFields = superClassBlockDO.getReader().getShort("obj.fields_count").shortValue();
			fieldBlockAddress = superClassBlockDO.getMemberAddress("obj.fields");;
		
			currentFieldNo = 0;
			
		} catch (MemoryAccessException e) {
			return false;
		} catch (CorruptDataException e) {
			return false;
		}
		return true;
	}


	/* When only statics are wanted, non-static fields are skipped here */
	public boolean hasNext() {
		
		while (true) {
			// A class with no fields is climbed past: for 2 fields, then a superclass with 0 and
			// its superclass with 3, the loop yields 2 fields, skips the empty one, then yields 3.
			if (currentFieldNo >= maxFields) {
				if (getSuperClass() == false) {
					return false;
				}
				continue;
			}
			
			if (staticsOnly == false) {
				return true;
			}
			
			try {
				if (ObjectFieldProxyImpl.isStatic(fieldBlockAddress, context)) {
					return true;
				}
			} catch (MemoryAccessException e) {
				return false;
			} catch (CorruptDataException e) {
				return false;
			}
			
			// In statics mode a non-static block is skipped by advancing both the address and the
			// field number.
			fieldBlockAddress += fieldBlockSize;
			currentFieldNo++;
		}
	}


	public Object next() {
		try {
			// When the fields are used up this returns null instead of throwing
			// NoSuchElementException.
			if (hasNext() == false) {
				return null;
			}
			
			// The address is taken before advancing, so the next hasNext starts at the following
			// block.
			long myAddress = fieldBlockAddress;
			fieldBlockAddress += fieldBlockSize;
			currentFieldNo++;

			
			if (staticsOnly) {
				// Static fields get a zero data address and a zero sharedClassId.
				return new ObjectFieldProxyImpl(myAddress, 0L, 0, context);
			} else {
				return new ObjectFieldProxyImpl(myAddress, impl.getDataAddress(), impl.sharedClassId, context);
	
			}
		} catch (MemoryAccessException e) {
			return new CorruptDataImpl(e.getPointer(), e.toString()); 
		} catch (CorruptDataException e) {
			return e.getCorruptData();
		} 
	}


	public void remove() {
		throw new UnsupportedOperationException();
	}

}
