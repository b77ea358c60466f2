package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.ObjectFieldProxy;

import java.util.Map;
import java.util.TreeMap;

/**
 * JavaField interface.
 * Encapsulation of a field_info. This may represent a field encountered in
 * an object instance or the class definition. It does not represent a
 * non-static method declared in the class definition, 
 * nor a constant_pool entry.
 * <p>
 * <h3>Known Problem:</h3>
 * <ol>
 * <li>Static fields declared as a class or interface member
 * accessed from a shared datagroup are not supported.
 * 	</ol>
 * 
 *
 */
public class ObjectFieldProxyImpl implements ObjectFieldProxy {
	
	/**
	 * Bit masks tested against member.access; the constructor records each one as a TRUE or FALSE
	 * entry in the attributes map.
	 */
	private static final int JVM_ACC_PUBLIC = 0x0001;
	private static final int JVM_ACC_PRIVATE = 0x0002;
	private static final int JVM_ACC_PROTECTED = 0x0004;
	private static final int JVM_ACC_STATIC = 0x0008;
	private static final int JVM_ACC_FINAL = 0x0010;
	private static final int JVM_ACC_SUPER = 0x0020;
	private static final int JVM_ACC_VOLATILE = 0x0040;
	private static final int JVM_ACC_TRANSIENT = 0x0080;
	
	/**
	 * Bit masks tested against member.flags. IsTwoWordValue selects an 8-byte read and
	 * IsReferenceValue marks a Java reference.
	 */
	private static int MBF_FB_IsTwoWordValue =     0x01;
	private static int MBF_FB_IsReferenceValue =   0x02;
	private static int MBF_FB_IsMarkedExcluded =   0x04;
	
	private TreeMap attributes;

    private long fieldBlockAddress;
    private long objectDataAddress;
    private AddressSpaceProxy context;
    private int sharedClassId;
    
    private String name;
    /**
     * Both come from getshort, so a set top bit sign-extends to a negative int; only the low mask
     * bits are ever tested.
     */
    private int access;	// signed 16 bits data type
	private int flags;  // signed 16 bits data type
	private long offset;
	// static_address is the address of where this static field is stored
	// in memory
	private long static_address;
	
    /** true if the field is static. */
    private boolean isStatic = false;
    
    /**
     * true if the field represents a Java reference, as 
     * opposed to a primitive value.
     */
    private boolean isReference = false;
    
    /**
     * 1 means a 4-byte readInt and 2 an 8-byte readLong when the value is fetched.
     */
    private int slotSize = 1;

    /**
     * Shared by all instances and re-pointed with setAddress before each use, so values must be
     * read before any other instance moves them.
     */
    private static DataObject fieldBlockDO = null;
    private static DataObject classBlockDO = null;
    private static DataObject stringDO = null;

    /** The field signature; only read for non-reference fields. */
    private String signature;
    
    /**
     * Creates an instance representing a field encountered in an object instance,
     * both static and non-static.
     * @param fieldBlockAddress is the address of the fieldblock struct
     * @param objectDataAddress is the address of the object data struct 
     * @param sharedClassId is the shared class id of this field 0 if not shared.
     * @param context is a handle to a valid PVM data group
     * 
     */
    public ObjectFieldProxyImpl(long fieldBlockAddress, long objectDataAddress, int sharedClassId, AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException {
    	// store fieldBlockAddress    	
    	// store objectDataAddress
    	this.fieldBlockAddress = fieldBlockAddress;
    	this.objectDataAddress = objectDataAddress;
    	this.context = context;
    	this.sharedClassId = sharedClassId;
    	
    	// if fieldBlockDO is undefined
    	//		then create a new data object pointing to fieldBlockAddress
    	if (ObjectFieldProxyImpl.fieldBlockDO == null) {
    		// Created once with the context of the first caller; later instances reuse it and only
    		// change its address.
    		ObjectFieldProxyImpl.fieldBlockDO = new DataObject(null, "fieldblock", context);
    	}
    	// setAddress to fieldBlockAddress
    	fieldBlockDO.setAddress(fieldBlockAddress);
    	// The reader is taken after setAddress so every member below comes from this fieldblock.
    	StructuredDataLocator reader = fieldBlockDO.getReader();
    	// get data to set internal values
    	this.name = reader.getString("member.name");
    	this.access = (int)reader.getshort("member.access");
    	this.flags = reader.getshort("member.flags");
    	this.offset = reader.getint("value.instance_offset");
    	// Read for every field, but only used when the access flags mark the field static.
    	this.static_address = fieldBlockDO.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");
    	
    	// check references here
    	if ((flags & MBF_FB_IsReferenceValue) == MBF_FB_IsReferenceValue) {
    		isReference = true;
    	} else {
    		signature = reader.getString("member.signature");
    	}
    	
    	// fill the attributes map
    	attributes = new TreeMap();
    	// now use access and flags 
    	if ((access & JVM_ACC_PUBLIC) == JVM_ACC_PUBLIC) {
    		attributes.put("Public", Boolean.TRUE);
    	} else {
    		attributes.put("Public", Boolean.FALSE);
    	}
    	
		if ((access & JVM_ACC_PRIVATE) == JVM_ACC_PRIVATE) {
			attributes.put("Private", Boolean.TRUE);
		} else {
			attributes.put("Private", Boolean.FALSE);
		}

    	if ((access & JVM_ACC_PROTECTED) == JVM_ACC_PROTECTED) {
    		attributes.put("Protected", Boolean.TRUE);
    	} else {
    		attributes.put("Protected", Boolean.FALSE);
    	}
    	
		// isStatic set here decides whether getAddress and getValue use static_address or
		// objectDataAddress plus offset.
		if ((access & JVM_ACC_STATIC) == JVM_ACC_STATIC) {
			attributes.put("Static", Boolean.TRUE);
			isStatic = true;
		} else {
			attributes.put("Static", Boolean.FALSE);
			isStatic = false;
		}
    	
    	if ((access & JVM_ACC_FINAL) == JVM_ACC_FINAL) {
    		attributes.put("Final", Boolean.TRUE);
    	} else {
    		attributes.put("Final", Boolean.FALSE);
    	}
    	
		if ((access & JVM_ACC_SUPER) == JVM_ACC_SUPER) {
			attributes.put("Super", Boolean.TRUE);
		} else {
			attributes.put("Super", Boolean.FALSE);
		}

    	if ((access & JVM_ACC_VOLATILE) == JVM_ACC_VOLATILE) {
    		attributes.put("Volatile", Boolean.TRUE);
    	} else {
    		attributes.put("Volatile", Boolean.FALSE);
    	}
    	
		if ((access & JVM_ACC_TRANSIENT) == JVM_ACC_TRANSIENT) {
			attributes.put("Transient", Boolean.TRUE);
		} else {
			attributes.put("Transient", Boolean.FALSE);
		}

    	// MBF_FB_IsTwoWordValue
    	if ((flags & MBF_FB_IsTwoWordValue) == MBF_FB_IsTwoWordValue) {
    		attributes.put("TwoWord", Boolean.TRUE);
    		slotSize = 2;
    	} else {
    		attributes.put("TwoWord", Boolean.FALSE);
    		slotSize = 1;
    	}

    	// MBF_FB_IsReferenceValue
    	if ((flags & MBF_FB_IsReferenceValue) == MBF_FB_IsReferenceValue) {
    		attributes.put("Reference", Boolean.TRUE);
    	} else {
    		attributes.put("Reference", Boolean.FALSE);
    	}
    	
    	// MBF_FB_IsMarkedExcluded
    	if ((flags & MBF_FB_IsMarkedExcluded) == MBF_FB_IsMarkedExcluded) {
    		attributes.put("MarkedExcluded", Boolean.TRUE);
    	} else {
    		attributes.put("MarkedExcluded", Boolean.FALSE);
    	}
    }

    /**
     * Returns the address of the field data. In the case of a static field,
     * this is the address of the staticData element of the field descriptor
     * in the <code>value</code> field of the <code>Field Block Descriptor</code>
     * in the union in the <code>member information</code> preceeding this
     * descriptor. In the case of non-static fields it is the address of the
     * instance variable in the encompassing Java Object instance.
     * 
     * @return the data address of this field 
     */
    public long getAddress() {
    	// if this is a static address, just return the static address
    	if (isStatic) {
    		// For a non-static field, objectDataAddress 0x1000 with offset 0x18 gives 0x1018.
    		return this.static_address;
    		
    	}
    	// if this is not a static address, return the objectDataAddress + offset!
    	// if not static, the address in the field descriptor is the offset...
    	return objectDataAddress + offset;
    }

    /**
     * Returns the address of the field descriptor structure. This is
     * the address from which this instance was derived.
     *
     * @return the field descriptor address for this field, as an
     * Address instance.
     */
    public long getFieldDescriptorAddress() {
    	return this.fieldBlockAddress;
    }

    /**
     * 
     * @return a table of named access and flag values
     */
    public Map getAttributes() {
    	// The map itself is returned, so changes by a caller alter this field's attributes.
    	return this.attributes;
    }
    
    /**
     * Returns the value of the field as an Object instance. The type of the
     * instance will be one of:
     * <ul>
     * <li><code>java.lang.Long</code> for byte, int, long and short fields
     * <li><code>java.lang.Character</code> for char fields
     * <li><code>java.lang.Double</code> for double and float fields
     * <li><code>java.lang.Boolean</code> for boolean fields
     * </ul>
     * For Java Object references the referenced address is returned
     * as a <code>java.lang.Long</code>.
     * 
     * @return an to the value of this field
     * @throws MemoryAccessException if the field in a JVM instance is unreadable
     */
    public Object getValue() throws MemoryAccessException, CorruptDataException {
    	// do this so static shared fields won't throw exceptions
    	if (isStatic && this.sharedClassId != 0) {
    		// Callers get a String here, not one of the types listed above.
    		return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
    	}
    	
    	long dataAddress = 0L;
    	long data = 0L;

    	if (isStatic) {
    		dataAddress = static_address;
    	} else {
    		dataAddress = objectDataAddress + offset;
    		
    	}
    	// read data given the dataAddress and the slotSize 
    	if (slotSize  == 2) {
    		// With slotSize 1, readInt is sign-extended, so an int of -1 becomes -1L.
    		data = context.readLong(dataAddress);
    	} else {
    		data = (long) context.readInt(dataAddress);
    	}
    	
    	
    	if (isReference) {
    		return new Long(data);
    		
    	} else {
    		// need to peek on the signature
    		switch (signature.charAt(0)) {
	    		case 'B' :
	    		case 'I' :
	    		case 'J' :
	    		case 'S' :
	    			return new Long(data);
	    			
	    		case 'C' :
	    			return new Character((char)data);
	    		case 'D' :
	    			long tmp = data;
	    			return new Double(Double.longBitsToDouble(tmp));
	    		case 'F' :
	    			tmp = data;
	    			return new Double(Float.intBitsToFloat((int)tmp));
	    		case 'Z' :
	    			if (data != 0) {
	    				return new Boolean(true);
	    			} else {
	    				return new Boolean(false);
	    			}
	    		default:
	    			throw new CorruptDataException(new CorruptDataImpl("Invalid field signature " + this));
    		}
    	}
    }

    public String getValueAsString() throws CorruptDataException, MemoryAccessException {
        // get the appropriate address
        long dataAddress = 0L;
        long data = 0L;
        String value;
        
    	// do this so static shared fields won't throw exceptions
    	if (isStatic && this.sharedClassId != 0) {
    		return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
    	}

    	if (!isReference) {
    		// Primitive values are formatted by getValue, which repeats the address and read
    		// steps; only references go on to the object lookup below.
    		return getValue().toString();
    	}
    	
        if (isStatic) {
            dataAddress = static_address;
        } else {
            dataAddress = objectDataAddress + offset;
        }
        if (slotSize  == 2) {
            data = context.readLong(dataAddress);
        } else {
            data = (long) context.readInt(dataAddress);
        }
        
        // data is the referenced object's address; arrays are named by that address without
        // reading their class.
        JavaObjectProxyImpl jop = JavaObjectProxyImpl.getInstance(data, context);
        if (jop.isArray()) {
       		return "Array@0x" + Long.toHexString(data);	
        }   
        long classAddress = jop.getClassAddress();
        
        //get the "name" field of the class. 
        if (classBlockDO == null) {
            classBlockDO = new DataObject(null, "Hjava_lang_Class", context);
        }
        classBlockDO.setAddress(classAddress);
        StructuredDataLocator reader = classBlockDO.getReader();
        // Class names are slash-separated, such as java/lang/String.
        String className = reader.getString("obj.name");
        
        //get the value of the string data 
        if (!className.equals("java/lang/String")) {
        	// For example a HashMap at 0x1a2b gives "java/util/HashMap@0x1a2b".
        	return className + "@0x" + Long.toHexString(data);   	
        } else {
        	if (stringDO == null) {
        		stringDO = new DataObject(null, "Hjava_lang_String", context);
        	}
            stringDO.setAddress(data);
            value = stringDO.getReader().getString("obj.value");
       		// Only the first count characters are kept: "hello world" with count 5 gives "hello".
       		// substring throws if count is negative or longer than the text.
       		int count = stringDO.getReader().getLong("obj.count").intValue();
       		value = value.substring(0,  count);
        }
        
        return value; 
    }
    
    /**
     * Returns the name of this field.
     * 
     * @return this field's name.
     */
    public String getName() {
    	return name;
    }
    
    /**
     * 
     * @return true if static 
     */
    boolean isStatic() {
    	return isStatic;
    }
    
    /**
     * 
     * @param fieldBlockAddress the address of the fieldblock struct
     * @param data the address space holding the fieldblock
     * @return true if the field described by the fieldblock is static
     */
    static boolean isStatic(long fieldBlockAddress, AddressSpaceProxy data) throws MemoryAccessException, CorruptDataException {
  	
    	// if fieldBlockDO is undefined
    	//		then create a new data object pointing to fieldBlockAddress
    	if (ObjectFieldProxyImpl.fieldBlockDO == null) {
    		ObjectFieldProxyImpl.fieldBlockDO = new DataObject(null, "fieldblock", data);
    	}
    	fieldBlockDO.setAddress(fieldBlockAddress);
    	// This moves the shared fieldBlockDO, so a reader any instance took before now points at
    	// this fieldblock.
    	int mAcc = (int)fieldBlockDO.getReader().getShort("member.access");
    	
    	if ((mAcc & JVM_ACC_STATIC) == JVM_ACC_STATIC) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public String toString() {
    	// Reference fields have no signature and print as "ObjectField: null, <name>".
    	return "ObjectField: " + signature + ", " + name ;
    }


}
