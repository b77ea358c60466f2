package com.ibm.jvm.ras.svcdump;

import com.ibm.jvm.ras.dump.format.CType;
import com.ibm.jvm.ras.util.IntegerArray;

/**
	The class of a java object.

	Note that in addition to the simple class of the object (the objects's direct superclass),
	a HeapClass object can represent the following types of things:

	1. A type representing any one of the object types:
		boolean,
		int,
		array of int,
		array of reference
		etc...

	2. A type CjavaLangClass, representing a class object defining the class of
	a java object.

	3. An array of the above types.

**/
public 
class HeapClass extends Base {
	Heap heap;

	Jvm jvm;
	int address;
	String type;
	String name;
	AddressSpace space;

	static HeapClass javaLangClass;
	static HeapClass javaLangString;
	boolean doneReferenceCheck;
	boolean doneSuperClassCheck;
	HeapClass superClass ;
	boolean isInstanceOfReference;
	HeapClass arrayClass;
	boolean isArray;
	int objectOffsets = -1;
	int[] staticReferences;

	HeapClass(Jvm jvm, int address, String name){
		this.jvm = jvm;
		this.address = address;
		// The name is interned so that equals() can compare names by reference; every constructor
		// interns it.
		this.name = name.intern();
		this.space = jvm.space;
		heap = jvm.getHeap();
		Assert(address != 0);
	}

	/**
	 * Array classes keep address 0, so equalsOrSubclassOf() always returns false for them. They
	 * are not primitive, because jvm is set.
	 */
	HeapClass(Jvm jvm, HeapClass baseClass){
		this.isArray = true;
		this.name = "array of " + baseClass.getName();
		this.name = name.intern();
		this.jvm = jvm;
		this.space = jvm.space;
		heap = jvm.getHeap();
	}

	/**
	 * Classes built here have no jvm, space or address, so isPrimitive() is true for them.
	 */
	HeapClass(String s){
		name = s.intern();
	}

	/**
		Is this an array class.
	**/
	public boolean isArray(){
		return isArray;
	}

	/**
	 * Sized to match the 16 entries of arrayName. A code outside 0..15 throws
	 * ArrayIndexOutOfBoundsException. Instances are created once per code and then reused.
	 */
	static HeapClass[] primitiveArrayClasses = new HeapClass [ 0x10 ];
	static HeapClass getPrimitiveArrayClass(int code){
		if (primitiveArrayClasses[code] == null)
			primitiveArrayClasses[code] = new HeapClass(arrayName[code]);
		return primitiveArrayClasses[code];
	}

	/**
		Is this a primitive class (e.g. int).
	**/
	public boolean isPrimitive(){
		return jvm == null;
	}

	/**
		Get a field given its name.
	**/
	public HeapField getField(String name){
		// Looks among declared instance fields first, then up the superclass chain. Static fields
		// are never matched. A failure anywhere in the superclass lookup is swallowed and reported
		// as an Error naming this class.
		try {
			return new HeapField(this,getFieldPointer(name));
		}
		catch (Exception e){
			try {
				if (cbSuperclass() != null)
					return cbSuperclass().getField(name);
			}
			catch(Throwable ex){
			}

			throw new Error("field " + name + " not found in class " + this.name);
		}
	}

	/**
		Perform a sanity check on the integrity of the class.
	**/
	void check() throws Exception {
		if (jvm != null && !isArray){
			if (!jvm.isLiveChunk(address-4)) {
			}
		}
	}


	HeapClass getArrayClass(){
		if (arrayClass == null){
			arrayClass = new HeapClass(jvm,this);
		}
		return arrayClass;
	}
	/**
		Get the address of this class in the address space.
	**/
	public int getAddress(){
		if (jvm == null)
			return 0;
		Assert(address != 0);
		return address;
	}

	/**
	 * The first class named java/lang/Class is cached for all instances. Later checks use
	 * identity, so another HeapClass with the same name returns false.
	 */
	boolean isJavaLangClass(){
		if (javaLangClass != null){
			return this == javaLangClass;
		} 			
		if (name.equals("java/lang/Class")){
			javaLangClass = this;
			return true;
		} 			
		return false;
	}

	boolean isJavaLangString(){
		if (javaLangString != null){
			return this == javaLangString;
		} 			
		if (name.equals("java/lang/String")){
			javaLangString = this;
			return true;
		} 			
		return false;
	}
	/**
		Get the mirrored_state.
	**/
	public int mirrored_state() throws Exception {
		// For shared classes the mirrored data lives in the class mirror, not in the class block
		// (see cbMirroredData).
		return space.readInt(cbMirroredData() + CType.offsetof("MirroredClassData", "mirrored_state", -1));
	}


	/**
		Get the initial_static_variables field.
	**/
	public int initial_static_variable_values() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "initial_static_variable_values", 208));
	}


	/**
		Get the shared class id.
	**/
	public int shared_class_id() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "shared_class_id", 48));
	}

	/**
		Get the access attribute flags.
	**/
	public int attribute_flags() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "attribute_flags", 156));
	}

	/**
		Get the instance size.
	**/
	public int instance_size(){
	   	// Any read failure returns -1; otherwise the result is 0..65535, because the size is read
	   	// as an unsigned short.
	   	try {
			return space.readUnsignedShort(address + 8 + CType.offsetof("Classjava_lang_Class", "instance_size", -1));
		}
		catch (Throwable e){
			return -1;
		}
	}

	/**
		Was the class initialized (does it have a class mirror)?
	**/
	public boolean cbIsInitialized(){
		try {
			return cbMirroredStateIs(CCMS_IsInitialized);
		}
		catch (Exception e){
			throw new Error("unexpected exception: " + e);
		}
	}


	/**
		Does the mirrored state satisfy the mask.
	**/
	public boolean cbMirroredStateIs(int option) throws Exception {
		return (mirrored_state() & option) != 0;
	}

	/**
		Is this class shared?
	**/
	public boolean cbIsShared() throws Exception {
		return shared_class_id() != 0;
	}

	/**
		Get a class mirror
	**/
	int cbGetClassMirror(int shared_class_id) throws Exception {
		Assert(jvm.mirrored_data_map != 0);
		int space = this.space.readInt(jvm.mirrored_data_map + CType.offsetof("mirrored_data_map", "class_mirrors", 0));
		Assert(space != 0);
		// The class mirror table holds 4-byte pointers indexed by shared class id; for example, id
		// 3 is read at table + 12.
		return this.space.readInt(space+shared_class_id*4);
	}


	/**
		Get the static variable mirror of a shared class.
	**/
	int eeClStaticMirrorForClass(int shared_class_id) throws Exception {
		Assert(jvm.mirrored_data_map != 0);
		int tmp = space.readInt(jvm.mirrored_data_map + CType.offsetof("mirrored_data_map", "static_variable_mirrors", 4));
		Assert(tmp != 0);
		// Same indexing as cbGetClassMirror: id 3 is read at table + 12.
		return space.readInt(tmp + shared_class_id*4);
	}

	/**
		Get the address of a static field given it's shared class id and slot in the mirror.
	**/
	int eeClStaticMirrorsSlot(int shared_class_id,int offset) throws Exception {
		return eeClStaticMirrorForClass(shared_class_id) + offset;
	}

	/**
		Get the address of the mirrored class data of this class.
	**/
	int cbMirroredData() throws Exception {
		// All Classjava_lang_Class fields are read relative to a base of address + 8; for shared
		// classes the mirror replaces address.
		if (cbIsShared()){
			int mirror = cbGetClassMirror(shared_class_id());
			return mirror + 8 + CType.offsetof("Classjava_lang_Class", "mirrored_data", 0);
		}
		else {
			return address + 8 + CType.offsetof("Classjava_lang_Class", "mirrored_data", 0);
		}
	}

	/**
		Get the next class in the linked list of all loaded classes.
	**/
	public HeapClass cbGetNextLoadedClass() throws Exception {
		int tmp = space.readInt(cbMirroredData() + CType.offsetof("MirroredClassData", "memory_table", 24));
		if (tmp == 0)
			return null;
		return jvm.getClass( tmp );
	}

	/**
		Get references from all allocated static fields.
	**/
	int[] staticReferences() throws Exception {
		// Computed once and cached. An empty array means the class has no valid static references,
		// not that the work is still pending.
		if (staticReferences != null)
			return staticReferences;

		int field = cbDeclaredFields();
		int fields_count = cbFieldsCount();
		IntegerArray constants = null;
		if (field != 0 && fields_count > 0) {
			// field blocks are 24 bytes each
			for (int i = 0; i < fields_count; i++, field += 24) {
				// Field block layout used throughout: +4 signature, +8 name, +12 access flags, +14
				// type flags, +16 shared class id, +20 static value offset or address.
				if (fbIsStatic(field) && fbIsReference(field)) {

					int fieldPtr = fbStaticValueAddress(field);
					try {
						int value = space.readInt(fieldPtr);
						if (value != 0){
							// Values that are not valid handles are reported and skipped, and
							// unreadable slots are reported too. The loop carries on in both
							// cases.
							if (jvm.stIsValidHandle(value)){
								if (constants == null) 
									constants = new IntegerArray();
								constants.add(value);
							}
							else if (jvm.handler != null)
								jvm.handler.error("found bad reference " + hex(value) + " in class " + hex(address));
						}
					}
					catch(Exception e){
						if (jvm.handler != null)
							jvm.handler.error("found bad static reference pointer " + hex(fieldPtr) + " in class " + hex(address));
					}
				}
			}
		}

		staticReferences = (constants == null) ? (new int[0]) : constants.toArray();
		return staticReferences;
	}


	/**
		Get the shared class id of a field block.
	**/
	int fbSharedClassID(int fb) throws Exception {
		return space.readInt(fb + CType.offsetof("fieldblock", "shared_class_id", 16));
	}


	/**
		Is this field in shared memory?
	**/
	boolean fbIsShared(int fb) throws Exception {
		return fbSharedClassID(fb) != 0;
	}

	/**
		Get the value of a static field
	**/
	public int getStaticField(String name) throws Exception {

	 	// Returns -1 when no static reference field has this name, when the value is null, or when
	 	// the value is not a valid handle.
	 	int field = cbDeclaredFields();
	 	int fieldCount = cbFieldsCount();

		if (field != 0 && fieldCount > 0) {
			for (int i = 0; i < fieldCount; i++, field += 24) {
	 			if (fbIsStatic(field) && fbIsReference(field)) {
					if (fbName(field).equals(name)) {
	
						int fieldPtr = fbStaticValueAddress(field);
						int value = space.readInt(fieldPtr);
						if (value != 0) {
							if (jvm.stIsValidHandle(value)) 
								return value;
							System.out.println("Warning: field " + name + " has strange value " + hex(value));
							return -1;
						}
					}
				}
			}
		}

		return -1;
	}

	int getFieldOffset(String name) throws Exception {
		int field = cbDeclaredFields();
		int fieldCount = cbFieldsCount();
		if (field != 0 && fieldCount > 0) {
			for (int i = 0; i < fieldCount; i++, field += 24) {
				// Only instance fields match, and the result is whatever fbStaticValueAddress()
				// yields for the block.
				if (!fbIsStatic(field)) 
					if (fbName(field).equals(name)) 
						return fbStaticValueAddress(field) ;
			}
		}
		throw new Exception("Field not found: " + name);
	}

	char getFieldType(String name) throws Exception {
		int field = cbDeclaredFields();
		int fieldCount = cbFieldsCount();
		if (field != 0 && fieldCount > 0) {
			for (int i = 0; i < fieldCount; i++, field += 24) {
				if (!fbIsStatic(field)) 
					if (fbName(field).equals(name)) 
						return fbFieldType(field);
			}
		}
		throw new Exception("Field not found: " + name);
	}

	int getFieldPointer(String name) throws Exception {
		int field = cbDeclaredFields();
		int fieldCount = cbFieldsCount();
		if (field != 0 && fieldCount > 0) {
			for (int i = 0; i < fieldCount; i++, field += 24) {
				if (!fbIsStatic(field)) 
					if (fbName(field).equals(name)) 
						return field;
			}
		}
		throw new Exception("Field not found: " + name);
	}



	/**
		Get the object offsets field.
	**/
	int cbObjectOffsets() throws Exception {
		// -1 marks the value as not yet read, so a stored value of -1 is read again on every call.
		if (objectOffsets == -1)
			objectOffsets = space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "object_offsets", 176));
		return objectOffsets;
	}

	/**
		Get the main field.
	**/
	int cbMainSpace() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "main", 180));
	}


	int cbConstantPool() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "constantpool", -1));
	}

	/**
		Get a utf8 string from the constant pool.
	**/
	String cpGetUTF8(int entry) throws Exception {
		int cp_data = cbConstantPool();
		// Constant pool entries are 4-byte pointers to strings; entry 5 is read at cp_data + 20.
		return space.readString(space.readInt(cp_data + (entry << 2)));
	}

	/**
		Get a pointer to the first of the declared method blocks.
	**/
	int cbDeclaredMethods() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "methods", 92));
	}

	/**
		Get a pointer to the first of the declared field blocks.
	**/
	int cbDeclaredFields() throws Exception {
		return space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "fields", 96));
	}

	/**
		Get the number of methods.
	**/
	int cbMethodsCount() throws Exception {
		// Counts are unsigned 16-bit values.
		return space.readUnsignedShort(address + 8 + CType.offsetof("Classjava_lang_Class", "methods_count", 138));
	}

	/**
		Get the number of fields.
	**/
	int cbFieldsCount() throws Exception {
		return space.readUnsignedShort(address + 8 + CType.offsetof("Classjava_lang_Class", "fields_count", 140));
	}

	/**
		Get the native method table.
	**/
	 int cbNativeMethodTable() throws Exception {
		int count = space.readInt(cbMirroredData() + CType.offsetof("MirroredClassData", "native_methods", 24));
		return count;
	}

	/**
		Get the super class of this class.
	**/
	public HeapClass cbSuperclass() throws Exception {
		// The flag is set before the read, so the result is cached even when it is null. After a
		// failed getClass(), later calls return null instead of throwing again.
		if (doneSuperClassCheck) 
			return superClass;
		doneSuperClassCheck = true;
		int supercb = space.readInt(address + 8 + CType.offsetof("Classjava_lang_Class", "superclass", 68));
		if (supercb != 0){
			try {
				superClass = jvm.getClass(supercb);
			}
			catch (Exception e){
				System.out.println("problem with superclass for " + name + " at address " + hex(address) + " supercb = " + hex(supercb));
				throw e;
			}
		}
		return superClass;
	}


	/**
		Is this class a subclass of java.lang.ref.Reference.
	**/
	 boolean isInstanceOfReference() throws Exception {

		if (doneReferenceCheck)
			return isInstanceOfReference;

		// Set before the superclass walk, so if that walk throws, false stays cached.
		doneReferenceCheck = true;
		if (name.equals("java/lang/ref/Reference")){
			if (verbose()) System.out.println("found reference subclass: " + name);
			isInstanceOfReference = true;
		}
		else if (cbSuperclass() != null && cbSuperclass().isInstanceOfReference()){
			if (verbose()) System.out.println("found reference subclass: " + name);
			isInstanceOfReference = true;
		}
		return isInstanceOfReference;
	}

	public 
	boolean equalsOrSubclassOf(HeapClass ofcl) throws Exception {
		// Primitive and array classes never match, not even against themselves.
		if (space == null || address == 0)
			return false;
		if (equals(ofcl))
			return true;
		if (cbSuperclass() != null && cbSuperclass().equalsOrSubclassOf(ofcl))
			return true;
		return false;
	}

	boolean isInstanceOfString() throws Exception {
		return name.equals("java/lang/String");
	}

	// static access flag in the field block flags
	boolean fbIsStatic(int field) throws Exception {
		return (space.readUnsignedShort(field + 12) & 8) != 0;
	}

	// reference bit in the field block type flags
	boolean fbIsReference(int field) throws Exception {
		return (space.readUnsignedShort(field + 14) & 2) != 0;
	}

	/**
		Get the offset of a static value.
	**/
	int fbStaticValueOffset(int field) throws Exception {
		return space.readInt(field + 20);
	}

	/**
		Get the address of a static value.
	**/
	int fbStaticValueAddress(int field) throws Exception {
	   	// For shared fields, the address is resolved through the static mirror. Any failure falls
	   	// back to the raw word at +20.
	   	if (fbIsShared(field)){
			try {
				return eeClStaticMirrorsSlot(fbSharedClassID(field),fbStaticValueOffset(field));
			}
			catch (Throwable e){
			}
		}
		return space.readInt(field + 20);
	}

	/**
		Get the sourcename attribute.
	**/
	String cbSourceName() throws Exception {
		int offset = CType.offsetof("Classjava_lang_Class","source_name",64);
		int u_source_name = space.readInt(address+8+offset);
		try {
			return space.readString( u_source_name);
		}
		catch (Exception e){
			// An unreadable string gives "", but a failing read of the pointer itself still
			// throws.
			return "";
		}
	}


	/**
		Get the utf8 string of the field signature.
	**/
	String fbSignature(int field) throws Exception {
		int sig = space.readInt(field + 4);
		return space.readString( sig);
	}


	/**
		Get the field type.
	**/
	char fbFieldType(int field) throws Exception {
		String sig = fbSignature(field);
		// The type code is the first signature character. An empty signature throws
		// StringIndexOutOfBoundsException.
		return sig.charAt(0);
	}


	/**
		Get the name from a unicode or utf8 string.
	**/
	String mbName(int method) throws Exception {
		int u_name = space.readInt(method + 8);
		return space.readString(u_name);
	}

	String fbName(int field) throws Exception {
		// Field blocks keep their name pointer at +8, as method blocks do.
		return mbName(field);
	}

	public String toString(){
		return getName();
	}

	public String getName(){
		return name;
	}


	HeapMethod[] methods;
	/**
		Get all methods.
	**/
	public HeapMethod[] getMethods() throws Exception {
	 	// Methods are cached after the first call; getFields() builds a new array on every call.
	 	if (methods != null)
			return methods;
		int size = cbMethodsCount();
		methods = new HeapMethod[size];
		int method = cbDeclaredMethods();
		// This stride is used only when CType has no methodblock description. With a stride of
		// 100, method 2 sits at method + 200.
		int mb_size = 100;
		CType mb = CType.find("methodblock");
		if (mb != null) mb_size = mb.getSize();
		for (int i = 0; i < size; i++){
			methods[i] = new HeapMethod(this,method+ i*(mb_size));
		}
		return methods;
	}

	/**
		Get all fields.
	**/
	public HeapField[] getFields() throws Exception {
	 	int size = cbFieldsCount();
		HeapField[] fields = new HeapField[size];
		int field = cbDeclaredFields();
		for (int i = 0; i < size; i++){
			fields[i] = new HeapField(this,field + i*24);
		}
		return fields;
	}



	public boolean equals(Object other){
   		if (! (other instanceof HeapClass))
			return false;
  		return (((HeapClass)other).name == this.name);
 	}


	public int hashCode(){
		return name.hashCode();
	}

	/**
	 * Indexed by the primitive array type code passed to getPrimitiveArrayClass().
	 */
	static String[] arrayName = new String [] {
		"unknown array type",
		"unknown array type",
		"array of references",
		"unknown array type",
		"array of boolean",
		"array of char",
		"array of float",
		"array of double",
		"array of byte",
		"array of short",
		"array of int",
		"array of long",
		"array of unsigned byte",
		"array of unsigned char",
		"array of unsigned int",
		"array of unsigned long",
	};

	/**
	 * Bit tested against mirrored_state by cbIsInitialized().
	 */
	static final int CCMS_IsInitialized = 0x4;


}
