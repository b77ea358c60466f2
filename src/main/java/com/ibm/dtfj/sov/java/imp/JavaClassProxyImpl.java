/*
 * Reads a class block out of an address space through a DataObject typed "Hjava_lang_Class" and
 * reports its name, interfaces, fields, methods, superclass, modifiers, class loader and constant
 * pool references. The two address-based constructors set up the DataObject and then an inner
 * ConstantPool, which getComponentType, getInterfaces and getConstantPoolReferences use to resolve
 * pool entries. Memory read failures become CorruptDataException, except in methods returning
 * iterators, where they appear as CorruptDataImpl elements instead. Name, ID, interface list and
 * object proxy are cached after their first successful read; the superclass is read again on every
 * call. FieldIterator and MethodIterator step through fixed-size blocks from a base address,
 * counting down.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaClassEffigy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

/**
 * implementation for JavaClassProxy 
 * 
 */
public class JavaClassProxyImpl implements JavaClassProxy {	
	
	/** Data Object to abstract complexity */
	DataObject myDataObject;
	/** Java class address */
	long address = -1;
	/** Our Context pointer */
	AddressSpaceProxy context;
	
	/**
	 * Set by the two data-bearing constructors; the no-argument constructor leaves it null.
	 */
	ConstantPool constantPool;
	
	/**
	 * Filled lazily by getInterfaces; elements are interface name Strings or CorruptDataImpl
	 * markers.
	 */
	private Vector interfaceNames = null;
	/** local ImagePointer  for sake of efficiency */ 
	ImagePointerProxy myID = null;
	/** local String for sake of efficiency */
	String myName = null;	
	/**
	 * Class object proxy cached by getObject on its first successful call.
	 */
	public JavaObjectProxyImpl myJavaObjectProxtImpl = null;
	/** Cache the JavaClass for this classes superclass */
	JavaClassProxy mySuperclass = null;
	
	/**
	 * Create a JavaClassProxy for class object at address
	 * @param address The address of the class block
	 * @param context ASProxy
	 */
	public JavaClassProxyImpl(long address, AddressSpaceProxy context) throws CorruptDataException {
		// The DataObject must carry its address and context is assigned before ConstantPool is
		// built, because the ConstantPool constructor reads through both.
		this.address = address;
		this.myDataObject = new DataObject(null, "Hjava_lang_Class", context);
		myDataObject.setAddress(address);
		this.context = context;
				
		try {
			this.constantPool = new ConstantPool();
		} catch (MemoryAccessException e) {
			// The failing pointer and message are kept so the caller sees where the read broke.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}
	
	/**
	 * Create a JavaClassProxy from an existing data object
	 * @param dataObject
	 * @param context
	 */
	public JavaClassProxyImpl(DataObject dataObject, AddressSpaceProxy context) throws CorruptDataException {
		this.myDataObject = dataObject;
		// The address comes from the supplied DataObject rather than a parameter.
		this.address = this.myDataObject.getAddress();
		this.context = context;
		
		try {
			this.constantPool = new ConstantPool();
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}
	
	/**
	 * Creates an instance with no fields set.
	 */
	public JavaClassProxyImpl() {
	}
	
	public long getCBAddress() {
		return address;
	}
		
	/**
	 * Turns an array descriptor into readable text: "[[I" gives "Array of Array of int" and
	 * "[Ljava/lang/String;" gives "Array of java/lang/String". Non-array input comes back
	 * unchanged, and input must be non-empty.
	 */
	private String decode(String input){		
		// If the String doesn't begin with [ then just return it.
		if(input.charAt(0) != '['){
			return input;
		}
		
		// Twenty extra characters of room for the "Array of " prefixes.
		StringBuffer returnString = new StringBuffer(input.length() + 20);
		
		int count = 0;
		while(input.charAt(count) == '['){
			returnString.append("Array of ");
			count += 1;
		}
		
		try{
			// Switches on the first character after the run of '[' characters; an unknown type
			// letter returns the input unchanged.
			switch(input.charAt(count)){
			case 'L':
				// Take from after the L to the char before the ;
				returnString.append(input.substring(count+1, input.length()-1));
				break;
			case 'B':
				returnString.append("byte");
				break;
			case 'C':
				returnString.append("char");
				break;
			case 'D':
				returnString.append("double");
				break;
			case 'F':
				returnString.append("float");
				break;
			case 'I':
				returnString.append("int");
				break;
			case 'J':
				returnString.append("long");
				break;
			case 'S':
				returnString.append("short");
				break;
			case 'Z':
				returnString.append("boolean");
				break;
			default:
				return input;
			}
			return returnString.toString();
		}
		catch(Exception e){
			// Any exception inside the switch, such as a bad substring range, is returned as text
			// followed by the input.
			return e.toString() + input;
		}
	}


	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getComponentType()
	 */
	public JavaClassProxy getComponentType() throws IllegalArgumentException, CorruptDataException {
		if(!isArray()){
			throw new IllegalArgumentException("JavaClass is not an Array");
		}
		
		try {
			// The second character of an array name is the element type: "[I" gives 'I', while
			// "[[I" gives '[' because the component is itself an array.
			char typeChar = getName().charAt(1);
		
			JavaClassProxyImpl jcpi;
			switch(typeChar){
				case 'L':
				case '[':
					// Reference and nested-array components are read from fixed pool slot 3, which
					// must hold a resolved class entry for this to succeed.
					Object o = constantPool.getConstantPoolEntry(constantPool.CONSTANT_POOL_ARRAY_CLASS_INDEX);
		
					if(o instanceof JavaClassProxyImpl){
						jcpi = (JavaClassProxyImpl) o;
					}
					else{
						// An unresolved, string or null entry in that slot counts as corrupt data.
						throw new CorruptDataException(new CorruptDataImpl("Unable to find class with name " + getName().substring(1)));
					}
					break;
					
				case 'Z':
				case 'B':
				case 'C':
				case 'S':
				case 'I':
				case 'J':
				case 'F':
				case 'D':
				case 'V':
					// Primitive components are looked up by their type letter in the runtime, and
					// a new proxy is built on every call.
					long classAddress = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).getPrimitiveClass(typeChar);
					jcpi = new JavaClassProxyImpl(classAddress, context);
					break;
					
				default:				
					throw new CorruptDataException(new CorruptDataImpl("Unable to find class with name " + typeChar));
			}
			return jcpi;
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getInterfaces()
	 */
	public Iterator getInterfaces() {
		if(null == interfaceNames){
			try {
				int implementsCount = 0;
				// A count of zero skips reading the implements pointer altogether.
				implementsCount = myDataObject.getReader().getshort("obj.implements_count");
				
				if(implementsCount == 0)  {
					interfaceNames = new Vector();
				} else {
					interfaceNames = new Vector(implementsCount);
				
					// Points at an array of 2-byte constant pool indices, so entry i lies at
					// implementsAddr + i*2; for example entry 3 is at offset 6.
					long implementsAddr = myDataObject.getReader().getlong("obj.(long)implements");
				
					for(int i=0; i<implementsCount; i+=1){
						// Get the index in the constant pool
						try {
							// The cast to short makes any index above 32767 negative.
							short cpIdx = (short)context.readShort(implementsAddr+i*2);
							Object o = constantPool.getConstantPoolEntry(cpIdx);		
						
							// A String arrives when an unresolved class entry leads to a resolved
							// Utf8 name; a resolved class entry yields a proxy instead.
							if(o instanceof String) {
								interfaceNames.add((String)o);
							} else if(o instanceof JavaClassProxyImpl){
								interfaceNames.add(((JavaClassProxyImpl)o).getName());
							} else {
								interfaceNames.add(new CorruptDataImpl("Encountered invalid constant pool entry"));
							}
						
						} catch (CorruptDataException e) {
							// A failure on one entry records a marker and moves on, so the list
							// still holds implementsCount elements.
							interfaceNames.add(e.getCorruptData());
						} catch (MemoryAccessException e) {
							interfaceNames.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
						}
					}		
				}

			} catch (CorruptDataException e) {
				// A failure while reading the count or base replaces the whole list with a single
				// marker, and that result is cached for later calls.
				interfaceNames = new Vector();
				interfaceNames.add(e.getCorruptData());
			} catch (MemoryAccessException e) {
				interfaceNames = new Vector();
				interfaceNames.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}		
		}
		// Each call returns a fresh iterator over the same cached Vector.
		return interfaceNames.iterator();
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getID()
	 */
	public ImagePointerProxy getID() {
		if(myID == null){
			// Built once from the DataObject's address and reused afterwards.
			myID = new ImagePointerProxy(myDataObject.getAddress(), context);
		}
		
		return myID;
	}

	public String getName() throws CorruptDataException {
		if(myName == null){
			try {
				// Cached only on success; a failed read leaves myName null, so the next call tries
				// again.
				myName = myDataObject.getReader().getString("obj.name");
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.toString()));
			}
		}
		return myName;
	}

	public Iterator getDeclaredFields() {
		try {
			// The fields address is read before the count; a failure in either one gives a
			// single-element iterator holding the corrupt data.
			return new FieldIterator(myDataObject.getMemberAddress("obj.fields"),
									 myDataObject.getReader().getshort("obj.fields_count"),
									 context);
				
		} catch (CorruptDataException e) {
			Vector fields = new Vector();
			fields.add(e.getCorruptData());
			return fields.iterator();
		} catch (MemoryAccessException e) {
			Vector fields = new Vector();
			fields.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return fields.iterator();
		}				
	}

	public Iterator getDeclaredMethods() {
		try {			
			// Same as getDeclaredFields, but methods are looked up first among the runtime's
			// JIT-compiled methods.
			return new MethodIterator(myDataObject.getMemberAddress("obj.methods"),
									  myDataObject.getReader().getshort("obj.methods_count"),
									  context);			
		} catch (CorruptDataException e) {
			Vector methods = new Vector();
			methods.add(e.getCorruptData());
			return methods.iterator();
		} catch (MemoryAccessException e) {
			Vector methods = new Vector();
			methods.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return methods.iterator();
		}						
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getConstantPoolReferences()
	 */
	public Iterator getConstantPoolReferences() {		
		// Rescans the whole pool on every call.
		return constantPool.getConstantPoolReferences();
	}

	public boolean isArray() throws CorruptDataException {
		// Any failure to read the name propagates as CorruptDataException.
		return getName().startsWith("[");
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getObject()
	 */
	public JavaObjectProxy getObject() throws CorruptDataException {
	    if(myJavaObjectProxtImpl == null){
	        try {
				// The class object is the Java object found at the class block's own address.
				myJavaObjectProxtImpl = JavaObjectProxyImpl.getInstance(myDataObject.getAddress(), context);
			} catch (MemoryAccessException e) {
			    throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			}
	    }
	    return myJavaObjectProxtImpl;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaClassProxy#getSuperclass()
	 */
	public JavaClassProxy getSuperclass() throws CorruptDataException {
		// Reads the superclass pointer as a member of this block; an address of 0 means there is
		// no superclass and null is returned.
		DataObject superDataObject = new DataObject(myDataObject, "obj.superclass", context);
		if(superDataObject.getAddress() == 0){
			mySuperclass = null;
		}
		else{			
			mySuperclass = new JavaClassProxyImpl(superDataObject, context);
		}
		return mySuperclass;
	}

	public int getModifiers() throws CorruptDataException {
		int flags = 0;
		try {
			// The access flags are a short widened to int.
			flags = myDataObject.getReader().getshort("obj.access");
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),
					"Corruption found when getting modifiers for "
					+ getName()));
		}
		return flags;
		
	}
	
	/**
	 * Delegates to the DataObject, matching equals, which compares DataObjects.
	 */
	public int hashCode(){
		return myDataObject.hashCode();
	}
	
	public boolean equals(Object o){
		boolean b = false;
		// An effigy counts as equal only when it wraps a JavaClassProxyImpl whose DataObject
		// matches this one.
		if(o instanceof JavaClassEffigy){
			JavaClassProxy jcp = ((JavaClassEffigy)o).getProxy();
			if(jcp instanceof JavaClassProxyImpl){
				b = ((JavaClassProxyImpl)jcp).myDataObject.equals(myDataObject);
			}
		}
		else if(o instanceof JavaClassProxyImpl){
			b = ((JavaClassProxyImpl)o).myDataObject.equals(myDataObject);
		}
		return b;
	}

	public long getClassLoader() throws CorruptDataException {
		try {
			// Returns a cache pointer, not the loader's address: the loader's loaderCachePointer
			// when a loader is recorded, otherwise the JVM's system loader shadow.
			long loaderAddress = myDataObject.getReader().getlong("obj.mirrored_data.(long)loader");
			long loaderCache;
			if(loaderAddress == 0){
				// No loader recorded: use the system loader shadow held by the JVM
				long jvmAddress = context.getJavaRuntimeProxy().getJavaVM().getAddress();
				DataObject jvmDO = new DataObject(null, "Jvm", context);
				jvmDO.setAddress(jvmAddress);
				loaderCache = jvmDO.getReader().getlong("facade.cl.(ClData*)dataP.(long)system_loader_shadow");
			}
			else{
				DataObject loaderDO = new DataObject(null, "Hjava_lang_ClassLoader", context);
				loaderDO.setAddress(loaderAddress);
				// A nonzero loader address is read as a Hjava_lang_ClassLoader to reach its cache
				// pointer.
				loaderCache = loaderDO.getReader().getlong("obj.(long)loaderCachePointer");
			}
			return loaderCache;
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}

	/**
	 * Reads entries of the constant pool of this class
	 */
	class ConstantPool {
		
	    /** Address of the first constant pool item */
	    private long poolItemAddress;
	    
	    /** Address of the first constant pool type */
	    private long poolTypeAddress;
	    
	    /** Length of constant pool */
	    private int cpLength;
	    
	    public final byte CONSTANT_Utf8 = 1;
	    public final byte CONSTANT_Unicode = 2;
	    public final byte CONSTANT_Integer = 3;
	    public final byte CONSTANT_Float = 4;
	    public final byte CONSTANT_Long = 5;
	    public final byte CONSTANT_Double = 6;
	    public final byte CONSTANT_Class = 7;
	    public final byte CONSTANT_String = 8;
	    public final byte CONSTANT_Fieldref = 9;
	    public final byte CONSTANT_Methodref = 10;
	    public final byte CONSTANT_InterfaceMethodref = (byte) 11;
	    public final byte CONSTANT_NameAndType = (byte) 12;
	    /**
	     * The resolved flag is ORed onto a tag: (byte)0x80 is -128, so resolved Utf8 is -128|1 =
	     * -127, the same value as a type byte of 0x81 read as a signed byte.
	     */
	    public final byte CONSTANT_POOL_ENTRY_RESOLVED = (byte) 0x80;
	    public final byte CONSTANT_POOL_ENTRY_TYPEMASK = (byte) 0x7F;
	    /**
	     * Fixed pool slots used by array classes; getComponentType reads slot 3.
	     */
	    public final byte CONSTANT_POOL_ARRAY_DEPTH_INDEX = (byte)1;
	    public final byte CONSTANT_POOL_ARRAY_TYPE_INDEX = (byte)2;
	    public final byte CONSTANT_POOL_ARRAY_CLASS_INDEX = (byte)3;
	    public final byte CONSTANT_POOL_ARRAY_CLASSNAME_INDEX = (byte)4;
	    public final byte CONSTANT_POOL_ARRAY_SUPERNAME_INDEX = (byte)5;
	    public final byte CONSTANT_POOL_ARRAY_LENGTH = (byte)6;

		public ConstantPool() throws CorruptDataException, MemoryAccessException {
			super();
	
			// Item 0 of the pool holds the pointer to the per-entry type byte table.
			poolItemAddress = myDataObject.getReader().getlong("obj.(long)constantpool");

			DataObject itemDO = new DataObject(null, "cp_item_type", context);
			itemDO.setAddress(poolItemAddress);
			poolTypeAddress = itemDO.getReader().getlong("(long)type");
			
			cpLength = myDataObject.getReader().getshort("obj.(short)constantpool_count");
		}					
		
		public byte getConstantPoolType(int index) throws MemoryAccessException {			
			// One type byte per entry, found at poolTypeAddress + index.
			return (byte)context.readByte(poolTypeAddress + index);
		}
		
		Object getConstantPoolEntry(int index) throws MemoryAccessException, CorruptDataException {
			Object bag = null;
			byte type = getConstantPoolType(index);
			DataObject itemDO = new DataObject(null, "cp_item_type", context);
			// Items are a fixed size: with an 8-byte cp_item_type, index 3 lies at poolItemAddress
			// + 24.
			itemDO.setAddress(poolItemAddress + index * itemDO.getDescriptor().getByteSize());
			switch (type) {

				// An unresolved class holds the index of another entry, which is resolved
				// recursively.
				case CONSTANT_Class:
					bag = getConstantPoolEntry(itemDO.getReader().getint("i"));
					break;
				case CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Utf8:
					bag = itemDO.getReader().getString("utf8String");
					break;
				case CONSTANT_String:
					bag = getConstantPoolEntry(itemDO.getReader().getint("i"));
					break;
				case CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String:
					long obj = itemDO.getReader().getlong("(long)str");
					// A resolved string becomes a proxy for the string object it points at.
					bag = JavaObjectProxyImpl.getInstance(obj,context);
					break;
				case CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class:
					obj = itemDO.getReader().getlong("(long)clazz");
					// A resolved class gets a new proxy on every lookup, with its own
					// ConstantPool.
					bag = new JavaClassProxyImpl(obj, context);
	
			}
				
			// Any other tag, including numeric, member-reference and unresolved Utf8 entries,
			// yields null.
			return bag;
		}
	
		public int length(){
			return cpLength;
		}
		
		Iterator getConstantPoolReferences() {
			Vector references = new Vector(cpLength);
			// Starts at 1 because item 0 holds the type table pointer; only resolved class and
			// resolved string entries are collected.
			for(int i=1; i<cpLength; i+=1){
				try {
					byte type = getConstantPoolType(i);
					if(type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class)){
						Object o = getConstantPoolEntry(i);
						if(o instanceof JavaClassProxyImpl){
							// Class entries are reported as their class object rather than the
							// class proxy.
							references.add(((JavaClassProxyImpl)o).getObject());
						}
						else{
							references.add(o);
						}
					}
					if(type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String)){
						Object o = getConstantPoolEntry(i);
						if(o instanceof JavaObjectProxyImpl){
							references.add(o);
						}
						else{
							references.add(o);
						}						
					}
				} catch (CorruptDataException e) {
					// A failed entry adds a marker and the scan goes on.
					references.add(e.getCorruptData());
				} catch (MemoryAccessException e) {
					references.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
				}
			}
			return references.iterator();
		}			

	}

	/**
	 * Hands out one JavaFieldProxyImpl per fieldblock, moving address forward by the fieldblock
	 * size after each call.
	 */
	public class FieldIterator implements java.util.Iterator {
		
		private AddressSpaceProxy context;
		private int fieldsCount;
		private long address;
		
		public FieldIterator(long fieldsAddress, int fieldsCount, AddressSpaceProxy context) {
			this.context = context;
			this.fieldsCount = fieldsCount;
			this.address = fieldsAddress;
		}

		public boolean hasNext() {
			return fieldsCount > 0;
		}

		public Object next() {
			if (fieldsCount == 0)
				throw new NoSuchElementException();
			try {
				long temp = address;
				// The count drops before the field is built, so an entry that fails still uses up
				// its slot and the iteration always ends.
				fieldsCount -= 1;
				address += context.getDescriptor("fieldblock").getByteSize();
				return new JavaFieldProxyImpl(temp, context);
			} catch (CorruptDataException e) {
				// Failures come back as elements rather than exceptions.
				return e.getCorruptData();
			} catch (MemoryAccessException e) {
				return new CorruptDataImpl(e.getPointer(), "Error retrieving field");
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	public class MethodIterator implements java.util.Iterator {
		
		private AddressSpaceProxy context;
		private int methodsCount;
		private long address;
		/**
		 * JIT-compiled method proxies keyed by the decimal string form of their method block
		 * address.
		 */
		TreeMap compiledMethods = null; 
		
		public MethodIterator(long methodsAddress, int methodsCount, AddressSpaceProxy context) {
			this.context = context;
			this.methodsCount = methodsCount; 
			this.address = methodsAddress;
			compiledMethods = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).getJITCompiledMethods();
		}

		public boolean hasNext() {
			return methodsCount > 0;
		}

		public Object next() {
			if (methodsCount == 0)
				throw new NoSuchElementException();
			try {
				long temp = address;
				methodsCount -= 1;
				address += context.getDescriptor("methodblock").getByteSize();
				// The block at address 4096 is looked up under the key "4096"; a compiled proxy
				// found there is reused, and otherwise a new one is built from the block.
				JavaMethodProxyImpl result = (JavaMethodProxyImpl)compiledMethods.get(String.valueOf(temp));				
				if(null == result){
					result = new JavaMethodProxyImpl(temp, context);
				}
				return result;
			} catch (CorruptDataException e) {
				return e.getCorruptData();
			} catch (MemoryAccessException e) {
				return new CorruptDataImpl(e.getPointer(), "Error retrieving method");
			}
		}

		/**
		 * Both iterators are read-only.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
}
