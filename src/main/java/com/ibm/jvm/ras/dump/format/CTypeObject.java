/*
 * Views a block of dump memory at a given address as an instance of a CType, reading through a
 * ReaderProxy only when a value is asked for. getField, getElement and deReference compute a new
 * address from this object's address and its type layout, and return new CTypeObjects that share
 * the same reader. getField and deReference report failures as null rather than throwing. getValue
 * caches its first read in value and valueRead, and toString renders the object and its fields as
 * indented text.
 */
package com.ibm.jvm.ras.dump.format;

import java.io.UnsupportedEncodingException;

public class CTypeObject
{
	ReaderProxy reader;
	CType type;
	DvAddress targetAddr;
	/**
	 * Cached result of getValue, valid only while valueRead is true.
	 */
	long value;
	boolean valueRead;
	/**
	 * Raw bytes of the whole object, read by the first toString call and kept for later calls.
	 */
	byte [] data;

	public static final int spacesPerTab = 2;

	public CType getType() { return type; }
	public long getAddr() { return targetAddr.getAddressAsLong(); }
	/**
	 * Reads sz bytes at the object's address on every call, bypassing both the cache and the
	 * type's own size.
	 */
	public long getValue(int sz) throws DvAddressException {
		return readValue(targetAddr, sz);
	}

	/**
	 * Values wider than 8 bytes cannot fit a long, so they are refused. The first read is cached
	 * and returned on every later call.
	 */
	public long getValue() throws DvAddressException {
		if (type.getSize() > 8) {
			throw new NumberFormatException();
		}
		if (valueRead) {
			return value;
		}
		value = readValue(targetAddr, type.getSize());
		valueRead = true;
		return value;
	}

	/**
	 * The bytes returned by readBytes are decoded whole, with no stop at a NUL byte.
	 */
	public String getString(String charset, int maxLen) throws DvAddressException, UnsupportedEncodingException 
	{
		
		byte[] bytes = new byte[maxLen];

		bytes = reader.readBytes(targetAddr, maxLen);

		return new String(bytes, charset);
	}

	/**
	 * Only sizes 1, 2, 4 and 8 are read; any other size yields 0 without touching memory.
	 */
	private long readValue(DvAddress address, int size) throws DvAddressException
	{
		long value;
		if(size == 1) {
			value = reader.readByte(address);
		} else if(size == 2) {
			value = reader.readShort(address);
		} else if(size == 4) {
			value = reader.readInt(address);
		} else if(size == 8) {
			value = reader.readLong(address);
		} else {
			value = 0;
		}
		return value;
	}

	public CTypeObject(CType type, DvAddress targetAddr, 
					   DvAddressSpace addrSpace)
	{
		this(type, targetAddr, new ReaderProxy(addrSpace));
	}

	public CTypeObject(String name, DvAddress targetAddr, 
					   ReaderProxy reader)
	{
		this(CType.find(name).getType(), targetAddr, reader);
	}

	public CTypeObject(String name, DvAddress targetAddr, 
					   DvAddressSpace space)
	{
		this(name, targetAddr, new ReaderProxy(space));
	}

	public CTypeObject(CType type, long targetAddr, 
					   DvAddressSpace space)
	{
		this(type, targetAddr, new ReaderProxy(space));
	}

	public CTypeObject(CType type, long targetAddr, 
					   ReaderProxy reader)
	{
		this(type, new DvAddress(targetAddr), reader);
	}

	public CTypeObject(String name, long targetAddr, 
					   DvAddressSpace space)
	{
		this(name, targetAddr, new ReaderProxy(space));
	}

	public CTypeObject(String name, long targetAddr, 
					   ReaderProxy reader)
	{
		this(name, new DvAddress(targetAddr), reader);
	}

	public CTypeObject(CType type, DvAddress targetAddr, 
					   ReaderProxy reader)
	{
		this.type = type;
		this.targetAddr = targetAddr;
		this.reader = reader;
		valueRead = false;
	}

	/**
	 * Builds a value-only object with no address or reader. Only types whose resolved baseType is
	 * 1 are accepted, and valueRead is preset so that getValue returns the given value without
	 * reading memory, as long as the type's size is at most 8.
	 */
	public CTypeObject(CType type, long value)
	{

		this.type = type.getType();

		if(this.type.baseType != 1) 
			throw new NumberFormatException();
		
		valueRead = true;
		this.value = value;
	}

	/**
	 * Changes this object's type in place and returns the same object, so every holder of the
	 * reference sees the new type.
	 */
	public CTypeObject cast(CType targetType)
	{
		type = targetType.getType();
		return this;
	}

	/**
	 * An index at or above numFields gives null. The field address is this address plus the
	 * field's offset, and an offset that leaves the 64-bit range also gives null.
	 */
	public CTypeObject getField(int i)
	{
		try {
			if(i >= type.numFields) {
				return null;
			}
			CType fieldType = type.getFieldType(i).getType();
			DvAddress fieldAddr = new DvAddress(targetAddr.getAddressAsLong());
			fieldAddr.offsetBy(type.getFieldOffset(i));
			return new CTypeObject(fieldType, fieldAddr, reader);
		} catch (DvAddressException e) {
			return null;
		}
	}

	/**
	 * Returns null when the field name is unknown (offset -1) or when the offset moves the address
	 * out of the 64-bit range.
	 */
	private DvAddress getFieldAddr(String fieldName)
	{
		DvAddress fieldAddr;
		try {
			fieldAddr = new DvAddress(targetAddr.getAddressAsLong());
			int offset = type.getFieldOffset(fieldName);
			if (offset == -1) {
				return null;
			}
			fieldAddr.offsetBy(offset);
			return fieldAddr;
		} catch (DvAddressException e) {
			return null;
		}
	}

	/**
	 * Accepts a path. a.b descends into an embedded record, a->b follows the pointer stored in
	 * field a, and a leading . or -> applies to this object itself. Whichever of . and - comes
	 * first decides the step, so a.b->c resolves a, then b->c inside it. Any '-' is taken as the
	 * start of -> and two characters are skipped.
	 */
	public CTypeObject getField(String fieldName)
	{
		CType recordType = type.getType();
		// only records (base types 2 and 3) have fields
		if(recordType.baseType != 2 &&
		   recordType.baseType != 3) return null;

		int dotoffset = fieldName.indexOf('.');
		int arrowoffset = fieldName.indexOf('-');
		if(arrowoffset == 0) {
			// the name starts with "->": dereference this object first
			CTypeObject target = deReference();
			if(target == null) {
				return null;
			}
			return target.getField(fieldName.substring(2, fieldName.length()));
		} else if(dotoffset == 0) {
			return getField(fieldName.substring(1, fieldName.length()));
		} else if(arrowoffset > 0 &&
				 (dotoffset <= 0 || arrowoffset < dotoffset) ) {
			String firstField = fieldName.substring(0, arrowoffset);
			String restOfName = fieldName.substring(arrowoffset+2);
			try {
				// The pointer held in firstField is read, and the rest of the path is resolved in
				// an object of that field's derefType at the address it points to.
				DvAddress fieldAddr = new DvAddress(reader.readPointer(getFieldAddr(firstField)));
				return
					new CTypeObject(recordType.getFieldType(firstField).derefType,
									fieldAddr, reader).getField(restOfName); 
			} catch (DvAddressException e) {
				return null;
			}
		} else if(dotoffset > 0) {
			String firstField = fieldName.substring(0, dotoffset);
			String restOfName = fieldName.substring(dotoffset+1);
			DvAddress firstAddr = getFieldAddr(firstField);
			if(firstAddr == null) {
				return null;
			}
			CTypeObject firstObj = new CTypeObject(recordType.getFieldType(firstField), firstAddr, reader);
			return firstObj.getField(restOfName);
		}
		DvAddress fieldAddr = getFieldAddr(fieldName);
		if(fieldAddr == null) {
			return null;
		}
		return new CTypeObject(recordType.getFieldType(fieldName),
							   fieldAddr, reader);
	}

	/**
	 * The element address is the base plus element size times i; with 4-byte elements, i = 3 lands
	 * 12 bytes in.
	 */
	public CTypeObject getElement(int i) throws DvAddressException
	{
		DvAddress fieldAddr = new
			DvAddress(targetAddr.getAddressAsLong());

		fieldAddr.offsetBy(type.arrayInfo.type.getSize() * i);
		return new CTypeObject(type.arrayInfo.type, fieldAddr, reader);
	}

	/**
	 * Returns null when the type has no derefType, when the stored pointer is 0, or when the
	 * pointer cannot be read.
	 */
	public CTypeObject deReference()
	{
		if(type.derefType != null) {
			try {
				long val = reader.readPointer(targetAddr); 
				if (val == 0) {
					return null;
				}
				DvAddress addr = new DvAddress(val);
				return new CTypeObject(type.derefType, addr, reader);
			} catch (DvAddressException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same pointer rules as deReference(), but the target is viewed as targetType instead of the
	 * pointer's derefType.
	 */
	public CTypeObject deReference(CType targetType)
	{
		if(type.derefType != null) {
			try {
				long val = reader.readPointer(targetAddr); 
				if (val == 0) {
					return null;
				}
				DvAddress addr = new DvAddress(val);
				return new CTypeObject(targetType, addr, reader);
			} catch (DvAddressException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Like deReference(CType), but looks the type up by name; an unknown name gives null.
	 */
	public CTypeObject deReference(String targetTypeName)
	{
		if(type.derefType != null) {
			try {
				long val = reader.readPointer(targetAddr); 
				if (val == 0) {
					return null;
				}
				DvAddress addr = new DvAddress(val);
				CType targetType = CType.find(targetTypeName);
				if(targetType == null) {
					return null;
				}
				return new CTypeObject(targetType, addr, reader);
			} catch (DvAddressException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public String toString()
	{
		try {
			return toString(0);
		} catch (Exception e) {
			return "Cannot print object";
		}
	}

	/**
	 * Appends spacesPerTab spaces per level, so two levels add four spaces.
	 */
	private String addTabs(String value, int tabs)
	{
		for(int i = 0; i < tabs; i++) {
			for(int j = 0; j < spacesPerTab; j++) {
				value = value + " ";
			}
		}
		return value;
	}

	/**
	 * Reads the pointer stored at addr, then collects bytes from there one at a time until a NUL
	 * byte or a null read. Each byte is cast straight to a char with no charset decoding.
	 */
	private String cstring(DvAddress addr) throws DvAddressException
	{
		StringBuffer sb = new StringBuffer();
		long val = reader.readPointer(addr);
		DvAddress nameAddr = new DvAddress(val);
		while(true) {
			byte[] data = reader.readBytes(nameAddr, 1);
			if(data == null || data[0] == 0) {
				break;
			}
			sb.append((char)data[0]);
			nameAddr.offsetBy(1);
		}
		return new String(sb);
	}

	/**
	 * In a space with 4-byte pointers only the low 32 bits are shown, so 0x100000010 prints as 10.
	 */
	private String addressString(DvAddress address)
	{
		if(reader.getSpace().pointerSize() == 4) {
			return Integer.toHexString((int)address.getAddressAsLong());
		} else {
			return Long.toHexString(address.getAddressAsLong());
		}
	}

	/**
	 * Only the top level prints the type name; nested calls print just the address, after the
	 * "name : " prefix written by the caller. Records print field by field: embedded records
	 * recursively, arrays as an address, and fields of up to 8 bytes as a value. Any other field
	 * is reported on standard output and left out.
	 */
	private String toString(int numTabs) throws DvAddressException
	{
		if(data == null) {
			data = reader.readBytes(targetAddr, type.getSize());
		}

		String value = "";
		CType thisType = type;
		// This local shadows the field, so from here on type means the resolved type.
		CType type = thisType.getType();
		value = addTabs(value, numTabs);

		if(numTabs == 0) {
			value += type.getName(); 
			value += " @ 0x"+addressString(targetAddr)+"\n";
		}else {
			value += " @ 0x"+addressString(targetAddr)+"\n";
		}

		++numTabs;
		long fieldValue;

		// Negative baseType values are printed as a single number through getValue.
		if(type.baseType < 0) {
			value = addTabs(value, numTabs);
			fieldValue = getValue();
			return value + "value = "+fieldValue;
		} else if(type.baseType == 2 ||
				  type.baseType == 3) {
			for(int i = 0; i < type.numFields; i++) {
				fieldValue = 0;
				CType fieldType = type.getFieldType(i).getType();
				DvAddress fieldAddr = getFieldAddr(type.getFieldName(i));

				if(fieldType.baseType == 2 ||
				   fieldType.baseType == 3) {
					CTypeObject field = new CTypeObject(type.getFieldType(i), 					
														fieldAddr, reader);
					value = addTabs(value, numTabs);
					value += type.getFieldName(i)+" : ";
					value += field.toString(numTabs);
				} else if(fieldType.baseType == 6) {
					value = addTabs(value, numTabs);
					value += type.getFieldName(i)+" @ ";
					value += "0x"+addressString(fieldAddr);
					value += " (array)\n";
				} else if (type.getFieldSize(i) <= 8) {
					CType sfieldType = type.getFieldType(i).getType();
						value = addTabs(value, numTabs);
						value += type.getFieldName(i)+" = ";
						try {
							// char pointers are printed as C strings
							if(sfieldType.baseType == 5 &&
							   fieldType.derefType.name != null &&
							   sfieldType.derefType.name.equals("char")) {
								
								value += cstring(fieldAddr);
							}else {
								long offset = type.getFieldOffset(i);
								fieldValue = readValue(fieldAddr, type.getFieldSize(i));
								// 8-byte fields are printed in full; smaller ones go through
								// addressString, which cuts them to 32 bits in a space with 4-byte
								// pointers.
								if(8 == type.getFieldSize(i)) {
									value += "0x"+Long.toHexString(fieldValue);
								} else {
									value += "0x"+addressString(new DvAddress(fieldValue));
								}
							}
						} catch (Exception e) {
							// A failed read is shown inline so the rest of the record still
							// prints.
							value += "Invalid address "+addressString(fieldAddr);
						}
							value += "\n";
			} else {
				System.out.println("not printing "+type.getFieldName(i)+" type "+fieldType.baseType+" index "+type.getFieldType(i).typeNum);
			}
			}
		}
		 return value;
		
	}
		
	/**
	 * Hashes on the address only, which keeps it consistent with equals, since objects that are
	 * equal share an address.
	 */
	public int hashCode()
	{
		return targetAddr.hashCode();
	}

	public boolean equals(Object obj)
	{
		CTypeObject cmp = (CTypeObject)obj;
		
		if(targetAddr.equals(cmp.targetAddr)) {
			return type.equals(cmp.type);
		} else {
			return false;
		}
	}
}
