/*
 * Wraps a field block read from a dump's address space as a JavaFieldProxy. The constructors
 * locate the block, and fixup decodes its name, signature, flags, access bits, static and instance
 * locations, and declaring class once, caching them in fields. The get methods check that the
 * target object's class chain reaches the declaring class (statics skip this), unwrap effigies to
 * JavaObjectProxyImpl, and delegate to getValue. getValue computes the slot address, reads one or
 * two words, and boxes the result by the signature's first character. The typed getters then
 * narrow or reject that boxed value, and equality and hashing follow the underlying DataObject.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.imp.JavaFieldEffigy;
import com.ibm.dtfj.sov.imp.JavaObjectEffigy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaFieldProxy;

public class JavaFieldProxyImpl implements JavaFieldProxy
{

	/**
	 * Address space every read goes through; getValue also uses it to reach the runtime proxy for
	 * shared static mirrors.
	 */
	private AddressSpaceProxy context;
	private DataObject 		myDataObject;
	private StructuredDataLocator 		myReader;
	/**
	 * Built in fixup from member.clazz; isCompatible compares object classes against it.
	 */
	private JavaClassProxyImpl 			myDeclaringClass;

	private static final short 	MBF_MB_IsTrusted = 1;
	private static final short 	MBF_MB_MethodTraceOn = 2;
	private static final short 	MBF_MB_MethodTraceArgsOn = 4;
	private static final short 	MBF_MB_IsOverride = 8;
	private static final short 	MBF_MB_IsUnnecessary = 16;
	private static final short 	MBF_MB_IsNecessary = 32;
	private static final short 	MBF_MB_HasRun = 64;
	private static final short 	MBF_MB_IsTriggerMethodTraceOn = 128;
	private static final short MBF_MB_JVMTagged = 256;


	/**
	 * Bits of member.flags tested in fixup; they decide the read width and whether the raw word is
	 * an object reference.
	 */
	private static final short MBF_FB_IsTwoWordValue = 1;
	private static final short MBF_FB_IsReferenceValue = 2;
	private static final short MBF_FB_IsMarkExcluded = 4;

	/**
	 * Decoded from member.flags: isTwoWordValue selects a long read in getValue, and
	 * isReferenceValue makes it return an effigy or null instead of a boxed primitive.
	 */
	private boolean     isTwoWordValue = false;
	private boolean 	isReferenceValue = false;
	private boolean 	isMarkExcluded = false;
	/**
	 * Set from the 0x0008 bit of member.access, the static bit of JVM access flags; it skips the
	 * compatibility check and selects a static address in getValue.
	 */
	private boolean 	isStatic = false;
	private String 		mySignature = null;
	short myModifiers;
	private String 		myName=null;
	private String 		myClassName;
	/**
	 * Distance of an instance field from the object's data address.
	 */
	long offset;
	long staticAddress;
	long shared_static_offset;
	/**
	 * A non-zero value sends static reads through the class mirror table and shared_static_offset
	 * instead of staticAddress.
	 */
	int sharedClassId;

	/**
	 * Reads the field block at a raw address; myReader must be set before fixup because every
	 * decode goes through it.
	 */
	public JavaFieldProxyImpl(long address, AddressSpaceProxy ctx) throws MemoryAccessException , CorruptDataException
	{
		myDataObject = new DataObject(null, "fieldblock", ctx);
		myDataObject.setAddress(address);
		context = ctx;
		myReader = myDataObject.getReader();
		fixup();
	}

	public JavaFieldProxyImpl(DataObject dataObj, AddressSpaceProxy ctx) throws CorruptDataException, MemoryAccessException {
		myDataObject = dataObj;
		context = ctx;
		myReader = myDataObject.getReader();

		fixup();
	}

	/**
	 * Reads every field-block member eagerly, so later getters touch memory only through getValue,
	 * and any read failure makes construction fail. Building the declaring class proxy here means
	 * each field also reads its class.
	 */
	private void fixup() throws CorruptDataException, MemoryAccessException
	{
		DataObject dataObj2 = new DataObject(myDataObject, "member.clazz", context);
		myDeclaringClass = new JavaClassProxyImpl(dataObj2, context);

		short flags = myReader.getshort("member.flags");
		mySignature = myReader.getString("member.signature");
		myName = myReader.getString("member.name");
		if (( flags & MBF_FB_IsTwoWordValue) != 0) {			/* Is the type double or long?	*/
			isTwoWordValue = true;
		}
		if ((flags & MBF_FB_IsReferenceValue) != 0) { 		/* Is the type an object,array? */
			isReferenceValue = true;
		}
		if ((flags & MBF_FB_IsMarkExcluded) != 0) { 			/* is the field to be excluded? */
			isMarkExcluded = true;
		}
		myModifiers = myReader.getshort("member.access");
		// Example: access 0x0009 gives 0x0009 & 0x0008 = 8, so isStatic is true.
		isStatic = (( myModifiers & 0x0008) != 0);

		/**
		 * for NON shared static field, the value is kept in address pointed by
    			value.staticAddress.
    			For shared static field, the value is at an offset into the class's
    			static variable mirror slot
    			 */
		staticAddress = myDataObject.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");

		// Both static locations and the instance offset are read for every field; getValue picks
		// one from isStatic and sharedClassId.
		shared_static_offset = myReader.getint("value.shared_static_offset");
		/**
		 * for instance field, the value is in an offset towards the beginning of the object
		 */
		offset = myReader.getint("value.instance_offset");
		sharedClassId = myReader.getint("shared_class_id");

		// Cached for error messages and toString.
		myClassName = myDeclaringClass.getName();
	}


	public String getName() {
		return myName;
	}

	public String getSignature() {
		return mySignature;
	}

	public int getModifiers() {
		return (int)myModifiers;
	}

	/**
	 * For a static field obj is never checked, so null is accepted and unwrapObj passes it through
	 * as null.
	 */
	public Object get(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		if(!isStatic && !(isCompatible(obj)))
			throw new IllegalArgumentException("Can't get field " + myName +
					" as object of type " + obj.getJavaClass().getName() + " is incompatible " +
			"with the class " + myClassName);

		return getValue(unwrapObj(obj));
	}

	/**
	 * Overload for callers already holding a proxy, so no effigy unwrapping is needed.
	 */
	public Object get(JavaObjectProxyImpl obj) throws CorruptDataException, MemoryAccessException {
		if(!isStatic && !(isCompatible(obj)))
			throw new IllegalArgumentException("Can't get field " + myName +
					" as object of type " + obj.getJavaClass().getName() + " is incompatible " +
			"with the class " + myClassName);

		return getValue(obj);
	}

	/**
	 * Each typed getter boxes through get and then checks the box type: boolean needs a Boolean,
	 * char a Character, and numeric getters accept any Number and narrow it, so getByte on an int
	 * field holding 300 returns 44.
	 */
	public boolean getBoolean(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Boolean))
			throw new IllegalArgumentException();
		return ((Boolean)obj2).booleanValue();
	}

	public byte getByte(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).byteValue();

	}

	public double getDouble(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).doubleValue();
	}

	public float getFloat(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).floatValue();

	}

	/**
	 * Requires a reference field pointing at a java/lang/String and rebuilds its text from that
	 * object's value, offset and count members.
	 */
	public String getString(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(obj2 == null)
			return null;

		if(!(obj2 instanceof JavaObjectEffigy))
			throw new IllegalArgumentException("Trying to convert object of type " + obj2.getClass().getName() + " into a String");
		JavaObjectProxyImpl obj3 = (JavaObjectProxyImpl)((JavaObjectEffigy)obj2).getProxy();
		if (!obj3.getJavaClass().getName().equals("java/lang/String"))
			throw new IllegalArgumentException("Field to be retrieved must be a java/lang/String object.");		

		DataObject dt = new DataObject(null, "Hjava_lang_String", context);
		dt.setAddress(obj3.getAddress());
		StringBuffer jString = new StringBuffer(dt.getReader().getString("obj.value"));
		int count = dt.getReader().getint("obj.count");
		int offset = dt.getReader().getint("obj.offset");
		try {
			// Example: value "hello world", offset 6, count 5 yields "world"; an out-of-range pair
			// becomes a CorruptDataException that keeps the index exception as its cause.
			return jString.substring(offset, offset + count);
		} 
		catch(StringIndexOutOfBoundsException ioobe) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl("Error extracting at offset " + offset + ", count " + count + " from string \"" + jString.toString() + "\""));
			cde.initCause(ioobe);
			throw cde;
		}

	}

	public JavaClassProxy getDeclaringClass() {
		return myDeclaringClass;
	}

	public long getLong(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).longValue();
	}

	public long getLong(JavaObjectProxyImpl obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).longValue();
	}

	public short getShort(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).shortValue();
	}

	public char getChar(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Character))
			throw new IllegalArgumentException();
		return ((Character)obj2).charValue();
	}

	public int getInt(JavaObject obj) throws CorruptDataException, MemoryAccessException {
		Object obj2 = get(obj);
		if(!(obj2 instanceof Number))
			throw new IllegalArgumentException();
		return ((Number)obj2).intValue();
	}

	/**
	 * Null is allowed only for static fields; any object that is not a JavaObjectEffigy is
	 * rejected.
	 */
	public JavaObjectProxyImpl unwrapObj(JavaObject obj)
	{
		if(obj == null && isStatic)
			return null;

		if(obj == null && !isStatic)
			throw new NullPointerException();
		if(obj instanceof JavaObjectEffigy)
			return (JavaObjectProxyImpl)((JavaObjectEffigy)obj).getProxy();
		else
			throw new IllegalArgumentException();
	}

	public Object getValue(JavaObjectProxyImpl obj) throws MemoryAccessException, CorruptDataException
	{
		long address;
		if (isStatic && sharedClassId != 0) {
			// shared statics live in the per-class mirror slot, indexed by the shared class id
			long staticVariableMirrors = context.getJavaRuntimeProxy().getMyObject().
				getMemberAddress("facade.cl.mirrored_data_map.(char*)static_variable_mirrors");
			// Example: with an 8-byte word and sharedClassId 3, the slot is at
			// staticVariableMirrors + 24; the pointer read there is the class's static base, and
			// shared_static_offset is added to it.
			long addr = staticVariableMirrors + sharedClassId * context.getWordLength().size;
			long base = context.readPointer(addr);
			address = base + shared_static_offset;			
		} else if (isStatic) {
			address = staticAddress;
		} else {
			// Instance fields need a non-null obj here, which get and unwrapObj enforce.
			address = obj.getDataAddress() + offset;
		}


		long value;

		// Long and double fields take a two-word read; every other type reads one int.
		if (isTwoWordValue) {
			value = (long)context.readLong(address);
		} else {
			value = (long)context.readInt(address);
		}
		if (isReferenceValue) {
			// A zero reference means null; any other value is wrapped as a JavaObjectEffigy for
			// this platform.
			if (value == 0) {
				return null;
			} else {
				return Effigy.create("JavaObjectEffigy", JavaObjectProxyImpl.getInstance(value, context), context, context.getPlatformName());
			}
		} else {
			// Dispatches on the first character of the JVM type descriptor. Narrowing casts keep
			// the low bits of the word read. A float's bits are reinterpreted and then widened to
			// a Double, so getFloat and getDouble both work through Number.
			switch (mySignature.charAt(0)) {
			case 'B' : return new Byte((byte)value);
			case 'S' : return new Short((short)value);
			case 'Z' : return new Boolean(value != 0);
			case 'I' : return new Integer((int)value);
			case 'J' : return new Long(value);
			case 'F' : return new Double(Float.intBitsToFloat((int)value));
			case 'D' : return new Double(Double.longBitsToDouble(value));
			case 'C' : return new Character((char)value);
			default :
				// Any other leading character, including reference descriptors on fields whose
				// reference flag is clear, is reported as corrupt.
				throw new CorruptDataException(new CorruptDataImpl("Invalid field signature " + this));
			}
		}
	}

	public boolean isCompatible(JavaObject obj) throws CorruptDataException {
		return isCompatible((JavaObjectProxyImpl)((JavaObjectEffigy)obj).getProxy());
	}

	/**
	 * Walks the superclass chain from obj's class until it matches the declaring class or
	 * getSuperclass returns null. Example: a field declared in A and an object of C extends B
	 * extends A gives C≠A, B≠A, A=A, so true.
	 */
	public boolean isCompatible(JavaObjectProxyImpl obj) throws CorruptDataException {
		boolean toReturn = false;
		JavaClassProxy cls = obj.getJavaClass();
		do
		{
			if(cls.equals(myDeclaringClass))
			{
				toReturn= true; break;
			}
			cls = (JavaClassProxyImpl)cls.getSuperclass();
		}
		while(cls != null);

		return toReturn;
	}

	/**
	 * Matches equals, which compares the underlying DataObjects.
	 */
	public int hashCode() {
		return myDataObject.hashCode();
	}

	/**
	 * Accepts either an effigy wrapping a field proxy or a proxy directly.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof JavaFieldEffigy)
			return ((JavaFieldProxyImpl)((JavaFieldEffigy)obj).getProxy()).myDataObject.equals(myDataObject);
		else if (obj instanceof JavaFieldProxyImpl)
			return ((JavaFieldProxyImpl)obj).myDataObject.equals(myDataObject);
		else
			return false;
	}

	public String toString() {
		return "JavaField: " + myClassName + ", " + mySignature + ", " + myName;
	}

}
