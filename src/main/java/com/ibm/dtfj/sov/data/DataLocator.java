package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Reports on the location of objects and members in memory. <p>
 *  
 * Provides the ability to locate an owner object descriptor, address and member for a named
 * member entry in an object of either program/library type or a reference to an offset in an object. 
 * Provides low level methods to read binary values and Strings from memory.
 */
public class DataLocator implements StructuredDataLocator {
    
    /** The initial state */
    static final int STATE_BEGIN = 0;
    
    /** The state when processing a cast value */
    static final int STATE_CAST = 1;
    
    /** The state when processing the name value */
    static final int STATE_NAME = 2;
    
    /** The state when processing contents inside a ()'s */
    static final int STATE_METHOD = 3;
    
    /** The state when processing pointers to the next object */
    static final int STATE_POINTER = 4;
    
    /** The final state of the processed value */
    static final int STATE_END = 5;

    /** type name of the current entry */
    String type = null;

    /** descriptor associated with the current entry */
    StructuredObjectDescriptor descriptor = null;
    
    /** load address of this object */
    long Address = 0;

    /** member corresponding to the current entry */
    DescriptorMember member = null;

    /** address space in which this locator operates */
    AddressSpaceProxy context = null;

    /** if the parsed selector specifies a method call on an instance object, call it on owner */
    Object owner = null;

    /** mapto to parse */
    String mapto = null;

    /** processing in a primitive type, i.e. byte/char/Address etc. */
    boolean atPrimitive = false;

    /** the last value showed processing a String/number constant */
    boolean atConstant = false;

    /** if atConstant is set, this is the numeric value */
    long constantLong = 0;

    /** if atConstant is set, this is the textual value */
    String constantString = null;

    /** trace of parser state */
    StringBuffer parseTrace = null;

    /** selector Entry number */
    int entryNum = 0;


    /**
     * Creates a new DataLocator
     * 
     * @param owner the Object owner, used to call methods on the object when resolving non-descriptor member addresses
     * @param context the AddressSpaceProxy for this object
     */
    public DataLocator(Object owner, AddressSpaceProxy context) {
        this.owner = owner;
        this.context = context;
        // A null owner is allowed: the first entry must then name a known descriptor type. Every
        // memory read goes through context, so a null context is refused here.
        if ( context == null ) {
            throw new NullPointerException("DataLocator Constructor: AddressSpace context is null.");
        }
    }


    /**
     * Sets the owner of this Object
     * @param owner the owner object of this locator
     */
    public void setOwner(Object owner) {
        this.owner = owner;
    }


    /**
     * Parses a full member selector to the reader, this causes the parser to update its fields to the 
     * result of the parse. <p>
     * Selector is split by <code>|</code> delimiter, and each entry has parser applied. 
     *  
     * @param path selector to parse to this reader
     * @throws CorruptDataException if the parser could not resolve the selector
     */
    public void parse(String path) throws CorruptDataException {
        // Alternatives split on '|' are tried left to right, and the first that resolves leaves
        // its result in the fields. For "a.b|c", "a.b" is tried first and "c" only if it fails.
        StringTokenizer tokenizer = new StringTokenizer(path, "|");
        while ( tokenizer.hasMoreTokens() ) {
            try {
                // A false return and a CorruptDataException are treated alike: both move on to the
                // next alternative.
                if ( parseMapto(tokenizer.nextToken()) ) {
                    return;
                }
            } catch (CorruptDataException e) {
                // try next alternative
            }
        }
        // no alternative could be resolved
        throw new CorruptDataException(new CorruptDataImpl("can't parse \"" + path + "\"" + parseTrace));
    }


    /**
     * Parser for one mapto entry, typically from an alternate chain
     * @param mapto Mapto entry to parse
     * @return boolean true if the mapto was resolved, false if it is malformed or could not be resolved
     * @throws CorruptDataException if this field cannot be mapped to a value, corrupt data detected
     */
    private boolean parseMapto(String mapto) throws CorruptDataException {
        int state = STATE_BEGIN;
        int myOffset = 0;
        String castType = null;
        String methodName = null;
        boolean isMethod = false;
        int pointers = 0;

        // Reset every result field so nothing from a failed earlier alternative carries into this
        // one.
        this.mapto = mapto;
        type = null;
        descriptor = null;
        Address = 0;
        member = null;
        atPrimitive = false;
        atConstant = false;
        constantLong = 0;
        constantString = null;
        parseTrace = new StringBuffer();

        // A quoted entry is a constant, not a memory reference. "\"42\"" gives constantString "42"
        // and constantLong 42; a non-numeric text leaves constantLong 0.
        if ( mapto.endsWith("\"") && mapto.startsWith("\"") ) {
            atConstant = true;
            constantString = mapto.substring(1, mapto.length() - 1);
            try {
                constantLong = Long.parseLong(constantString);
            } catch (NumberFormatException e) {
                constantLong = 0;
            }
            return true;
        }
            
        // append a '.' to avoid looking ahead
        mapto = mapto + ".";

        // The appended '.' means the last entry is processed inside the loop, exactly like the
        // entries before it.
        int maptoLength = mapto.length();
        // Numbering starts at 1 so processMemberEntry can let only the first entry name a type
        // directly.
        entryNum = 1;

        // Grammar per entry: optional "(type" with any number of '*' and ")", then a name,
        // optionally "()", with entries separated by '.'. For "(T*)a.b", entry 1 has cast "T", one
        // pointer and name "a"; entry 2 has name "b".
        for ( int i = 0; i < maptoLength; i++ ) {
            char indexChar = (char)mapto.charAt(i);
            switch ( state ) {
                // After "()" only a '.' may follow; the method entry is processed only when that
                // dot is reached.
                case STATE_END:
                    if ( indexChar != '.' ) {
                        return false;
                    }
                    try {
                        if ( isMethod ) {
                            processMethodEntry(methodName, castType, pointers);
                        } else {
                            processMemberEntry(methodName, castType, pointers);
                        }
                    } catch (CorruptDataException e) {
                        return false;
                    }
                    castType = null;
                    methodName = null;
                    isMethod = false;
                    pointers = 0;
                    state = STATE_BEGIN;
                    entryNum++;
                    break;
                case STATE_BEGIN:
                    // Marks where the name starts, or where the cast type starts when the entry
                    // opens with '('.
                    myOffset = i;
                    if ( indexChar == '(' ) {
                        state = STATE_CAST;
                        myOffset++;
                    } else if ( indexChar == '.' ) {
                        // A leading dot or two adjacent dots make an empty entry, which is
                        // rejected.
                        return false;
                    } else {
                        state = STATE_NAME;
                    }
                    break;
                case STATE_CAST:
                    if ( indexChar == ')' ) {
                        state = STATE_NAME;
                        castType = mapto.substring(myOffset, i);
                        myOffset = i + 1;
                    } else if ( indexChar == '*' ) {
                        state = STATE_POINTER;

                        // The cast type ends at the first '*'; later stars in STATE_POINTER only
                        // add to the count.
                        castType = mapto.substring(myOffset, i);
                        pointers++;
                    } else if ( indexChar == '.' ) {
                        return false;
                    }
                    break;
                case STATE_NAME:
                    if ( indexChar == '(' ) {
                        // a method call requires a cast
                        if ( castType == null ) {
                            // processMethodEntry finds the descriptor from the cast type, so a
                            // call without a cast cannot be resolved.
                            return false;
                        }
                        state = STATE_METHOD;
                        // methodName also holds plain member names in this state.
                        methodName = mapto.substring(myOffset, i);
                    } else if ( indexChar == '.' ) {
                        methodName = mapto.substring(myOffset, i);
                        if ( methodName.length() == 0 ) {
                            // Rejects a cast with no name after it, as in "(T).".
                            return false;
                        }
                        try {
                            // A CorruptDataException thrown here is not caught locally; it leaves
                            // parseMapto and parse then tries the next alternative.
                            processMemberEntry(methodName, castType, pointers);
                        } catch (IllegalArgumentException e) {
                            return false;
                        }
                        castType = null;
                        methodName = null;
                        pointers = 0;
                        state = STATE_BEGIN;
                        entryNum++;
                    }
                    break;
                case STATE_METHOD:
                    // Only empty parentheses are accepted; arguments are not supported.
                    if ( indexChar == ')' ) {
                        isMethod = true;
                        state = STATE_END;
                    } else {
                        return false;
                    }
                    break;
                case STATE_POINTER:
                    if ( indexChar == ')' ) {
                        state = STATE_NAME;
                        myOffset = i + 1;
                    } else if ( indexChar == '*' ) {
                        pointers++;
                    } else if ( indexChar == '.' ) {
                        return false;
                    }
                    break;
            } /* switch */
        }

        // a complete selector ends back in the initial state
        if ( state != STATE_BEGIN ) {
            // Because a '.' was appended, only a well-formed selector ends in STATE_BEGIN. An
            // unclosed cast or parenthesis ends in another state and is rejected.
            return false;
        }
        return true;
    }


    /**
     * Process a method call in the missive.
     * 
     * @param name the name of the method that we are calling
     * @param type optional argument, null if not set
     * @param indirection optional argument, zero if not set
     * @throws CorruptDataException if cannot operate with this name
     */
    private void processMethodEntry(String name, String type, int indirection) throws CorruptDataException {
        parseTrace.append("(" + ((type == null) ? "" : type) + ")" + ((name == null) ? "" : name) + " ");

        // Once an entry resolves to a primitive, no later entry can go any further.
        if ( atPrimitive ) {
            throw new CorruptDataException(new CorruptDataImpl("Cannot reference a member when previous is a primitive type"));
        }

        // the owner's no-argument method returns the address of the entry
        Object[] noArgs = null;
        Method cmd = null;
        try {
            // Only a public no-argument method of the owner's class, including inherited ones, can
            // be found.
            cmd = owner.getClass().getMethod(name);
        } catch (Exception e) {
            throw new CorruptDataException(new CorruptDataImpl("Method \"" + name + "\" is not a valid method for the recieved owner proxy:" + ((owner == null) ? "null" : owner.getClass().getName())));
        }
        try {
            // The returned value replaces Address outright instead of being added to it. A result
            // that is not a Long fails the cast and is reported as CorruptData.
            Address = ((Long)cmd.invoke(owner, noArgs)).longValue();
        } catch (Exception e) {
            throw new CorruptDataException(new CorruptDataImpl("Method \"" + name + "\" is not a valid method for the recieved owner proxy:" + owner.getClass().getName()));
        }

        this.type = type;
        descriptor = DescriptorManager.getDescriptor(this.type);

        if ( descriptor == null ) {
            throw new CorruptDataException(new CorruptDataImpl("Could not find descriptor matching cast"));
        }

        parseTrace.append("[0x" + Long.toHexString(Address) + "], ");

        // Process pointer indirection, incrementing through the address space
        while ( indirection > 0 ) {
            try {
                Address = context.readPointer(Address);
                parseTrace.append("[" + Long.toHexString(Address) + "], ");
                indirection--;
            } catch ( MemoryAccessException e ) {
                throw new CorruptDataException(new CorruptDataImpl("Unable to access address, trace: " + parseTrace));
            }
        }
    }

    /**
     * Process the member name, parse a completed member selector.
     * 
     * @param name the name of the object
     * @param type the cast type, null if not set
     * @param indirection the number of pointer indirections of the cast
     * @throws CorruptDataException if corrupt data received or member couldn't be resolved.
     */
    private void processMemberEntry(String name, String type, int indirection) throws CorruptDataException {
        parseTrace.append("(" + ((type == null) ? "" : type) + ")" + ((name == null) ? "" : name) + " ");
        
        if ( atPrimitive ) {
            throw new CorruptDataException(new CorruptDataImpl("Cannot reference a member when previous is a primitive type"));
        }
        
        // Only the first entry may name a type. That type then becomes the starting point at
        // Address 0, unless the owner DataObject has a member of the same name.
        if ( entryNum == 1 ) {
            // Start with a local lookup
            descriptor = DescriptorManager.getDescriptor(name);
            if ( descriptor != null ) {
                this.type = name;
                if ( (owner != null) && (owner instanceof DataObject) ) {
                    // the owner's own member of that name takes precedence
                    if ( ((DataObject)owner).getDescriptor().getMember(name) == null ) {
                        return;
                    }
                    descriptor = null;
                } else {
                    return;
                }
            }
            // Without an owner there is no other way to resolve a name that is not a type.
            if ( owner == null ) {
                throw new CorruptDataException(new CorruptDataImpl("Could not find descriptor matching entry"));
            }
        }

        // if a name and cast was given, currentMember may not be found yet as its still a union!
        if ( (member != null) && (member instanceof StructUnionDescriptor) ) {
            member = ((StructUnionDescriptor)member).getMember(name);
        } 
        if ( member == null && descriptor != null ) {
            member = descriptor.getMember(name);
        }
        // Fallback for names the current type lacks: both descriptor and Address restart from the
        // owner object, so the lookup is made from the owner's base address.
        if ( (member == null) && (owner != null) && (owner instanceof DataObject) ) {
            descriptor = ((DataObject)owner).getDescriptor();
            Address = ((DataObject)owner).getAddress();
            member = descriptor.getMember(name);
        }
        if ( member != null ) {
            // The descriptor is cleared once the member is found; it is set again below only for
            // structured, non-union types.
            descriptor = null;
        } else {
            throw new CorruptDataException(new CorruptDataImpl("Unable to find matching member named '"+name+"'. Check spelling (this is case-sensitive)."));
        }

        this.type = member.getType();
        int memberIndirection = member.getIndirection();

        // a cast overrides the member's own type and indirection
        if ( type != null ) {
            this.type = type;
            memberIndirection = indirection;
        }

        // Member offsets are relative to the containing object. Address 0x1000 with byte offset
        // 0x18 gives 0x1018.
        Address = Address + (long)member.getByteOffset();

        /**
         * Store the current address in the parseTrace object for possible exception reporting
         */
        parseTrace.append("[0x" + Long.toHexString(Address) + "], ");

        /**
         * Iterate through and read out pointers, incrementing the address along the way.
         */
        while ( memberIndirection > 0 ) {
            try {
                Address = context.readPointer(Address);
                parseTrace.append("[" + Long.toHexString(Address) + "], ");
                memberIndirection--;
            } catch ( MemoryAccessException e ) {
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Unable to access address 0x"+Long.toHexString(Address)+" for member '"+member.getName()));
            }
        }

        // "Union" and "Structure" keep member set so the next entry looks inside it. For other
        // types, a known descriptor clears member so the next name is looked up in that type, and
        // an unknown type marks the chain as ended at a primitive.
        if ( !(this.type.equals("Union")) && (!this.type.equals("Structure")) ) {
            descriptor = DescriptorManager.getDescriptor(this.type);
            if ( descriptor == null ) {
                atPrimitive = true;
            } else {
                member = null;
            }
        }
    }


    /** Return a Pointer object equivalent to the pointer value the address points at.
     * @param address The address to get the value from. */
    public Long getPointerAt(long address) {
        // A failed read returns 0 instead of throwing, so callers cannot tell an unreadable
        // address from a null pointer.
        try {
            return new Long(context.readPointer(address));
        } catch (MemoryAccessException e) {
            return new Long(0);
        }
    }


    /**
     * Returns the current descriptor used by this locator
     * @return StructuredObjectDescriptor the descriptor relating to this locator
     */
    public StructuredObjectDescriptor getDescriptor() {
        return descriptor;
    }


    public long getAddress() {
        return Address;
    }


    /**
     * Returns the current member used by this locator
     * @return DescriptorMember the member data descriptor relating to this reader
     */
    public DescriptorMember getMember() {
        return member;
    }

    /** Return the String specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @throws CorruptDataException */
    public String getString(String path) throws CorruptDataException, MemoryAccessException {
        String val = "";
        char tmp[];

        parse(path);
        if ( atConstant ) {
            val = constantString;
        } else {
            tmp = null;

            // "HArrayOfChar" is read as a char array. Every other type is treated as a
            // NUL-terminated byte string at the resolved Address.
            if ( type.equals("HArrayOfChar") ) {
                tmp = context.readCharArray(Address);
                val = new String(tmp);
            } else {
                val = getCString();
            }
        }
        return val;
    }

    /**
     * Return the Long specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Long the long value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed
     */
    public Long getLong(String path) throws CorruptDataException {
        Long val = new Long(0);

        parse(path);
        if ( atConstant ) {
            val = new Long(constantLong);
        } else {
            // The member's byte size picks the read width. Sizes other than 1, 2, 4 or 8 give 0
            // without an error.
            if ( member == null ) {
                throw new CorruptDataException(new CorruptDataImpl("Selector \"" + path + "\" does not resolve to a member, trace: " + parseTrace));
            }
            val = readPrimitiveValue(Address, member.getByteSize());
        }
        return val;
    }

    /**
     * Return the Int specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Integer the Integer value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed
     */
    public Integer getInteger(String path) throws CorruptDataException {
        return (new Integer(getLong(path).intValue()));

    }

    /** Return the Char specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Character the Character value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed */
    public Character getChar(String path) throws CorruptDataException {
        // A one-byte member is read as an unsigned byte, so 0xE9 gives char 0x00E9. Wider
        // members keep their low 16 bits.
        long val = getLong(path).longValue();
        if ( !atConstant && member.getByteSize() == 1 ) {
            val &= 0xFF;
        }
        return (new Character((char)val));
    }

    /** Return the Byte specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Byte the Byte value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed */
    public Byte getByte(String path) throws CorruptDataException {
        return (new Byte(getLong(path).byteValue()));
    }

    /** Return the Short specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Short the Short value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed */
    public Short getShort(String path) throws CorruptDataException {
        return (new Short(getLong(path).shortValue()));
    }

    /** Return the Float specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Float the Float value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed */
    public Float getFloat(String path) throws CorruptDataException {
        // The low 32 bits are reinterpreted as an IEEE float, so the member must hold float bits.
        // 0x3F800000 gives 1.0f.
        return (new Float(Float.intBitsToFloat(getLong(path).intValue())));
    }

    /** Return the Double specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Double the Double value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed */
    public Double getDouble(String path) throws CorruptDataException {
        // The 64 bits are reinterpreted as an IEEE double. 0x3FF0000000000000 gives 1.0.
        return (new Double(Double.longBitsToDouble(getLong(path).longValue())));
    }

    /** Return the Boolean specified by the given mapTo.
     * @param path The mapTo to get the data from.
     * @return Boolean the Boolean value described in the selector path
     * @throws CorruptDataException if this selector could not be parsed */
    public Boolean getBoolean(String path) throws CorruptDataException {
        boolean val = (getLong(path).longValue() != 0);

        return (new Boolean(val));
    }


    /**
     * Return the String pointed to by the next member in the mapTo. The next member must be a pointer to 
     * a character, or bad things will happen!
     * 
     * @return String the String that can be found from this referenced character pointer address
     * @throws CorruptDataException if this address could not be read
     */
    private String getCString() throws CorruptDataException {
        // A zero address is reported as corrupt data instead of being read.
        if ( 0 == Address ) {
            throw new CorruptDataException(new CorruptDataImpl("Null address encountered accessing structure member " + member.getName() + ", parseTrace=" + parseTrace));
        }
        byte tmp[] = null;
        StringBuffer buf = new StringBuffer();
        long tmpAddr = Address;

        // Reads one byte at a time until a NUL or an empty read, with no length limit. The
        // terminator is not appended, and each byte goes through a (char) cast.
        do {
            try {
                tmp = context.readBytes(tmpAddr, 1);
                if ( tmp != null && tmp.length != 0 && tmp[0]!='\0' ) {
                    buf.append((char)tmp[0]);
                }
                tmpAddr++;
            }
            catch (MemoryAccessException e) {
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
        } while ( tmp != null && tmp.length != 0 && tmp[0] != '\0' );
        return buf.toString();
    }


    /**
     * Return the binary value found at this address. It is assumed that this primitive type is at this address, and its size
     * is given during the call, so that caller has the onus of translating it back into a real type. 
     * @param at the address to read the long value from
     * @param size the number of bytes to process as the binary data
     * @return Long the long value at that address
     * @throws CorruptDataException if a memory exception occured
     */
    private Long readPrimitiveValue(long at, int size) throws CorruptDataException {
        // A zero address is reported as corrupt data instead of being read.
        if ( 0 == at ) {
            throw new CorruptDataException(new CorruptDataImpl("Null address encountered accessing structure member " + member.getName() + ", parseTrace=" + parseTrace));
        }
        long val = 0;

        try {
            switch ( size ) {
                case 1:
                    val = context.readByte(at);
                    break;
                case 2:
                    val = context.readShort(at);
                    break;
                case 4:
                    val = context.readInt(at);
                    break;
                case 8:
                    val = context.readLong(at);
                    break;
                default:
                    break;
            }
        }
        catch (MemoryAccessException e) {
            throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.toString() + ", trace: " + parseTrace));
        }
        return new Long(val);
    }

    /**
     * Reads the mapto selector and return the primitive long (or Long) located at that address.
     * @param mapto the mapto value to parse to contain the value required
     * @return long the long value returned
     * @throws CorruptDataException if this mapto did not return a meaningful result
     */
    public long getlong(String mapto) throws CorruptDataException, MemoryAccessException {
        return getLong(mapto).longValue();
    }


    /**
     * Reads the mapto selector and return the primitive int (or Integer) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return int the int value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public int getint(String mapto) throws MemoryAccessException, CorruptDataException {
        return getInteger(mapto).intValue();
    }


    /**
     * Reads the mapto selector and return the primitive char (or Character) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return char the char value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public char getchar(String mapto) throws MemoryAccessException, CorruptDataException {
        return getChar(mapto).charValue();
    }


    /**
     * Reads the mapto selector and return the primitive byte (or Byte) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return byte the byte value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public byte getbyte(String mapto) throws MemoryAccessException, CorruptDataException {
        return getByte(mapto).byteValue();
    }


    /**
     * Reads the mapto selector and return the primitive short (or Short) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return short the short value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public short getshort(String mapto) throws MemoryAccessException, CorruptDataException {
        return getShort(mapto).shortValue();
    }


    /**
     * Reads the mapto selector and return the primitive float (or Float) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return float the float value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public float getfloat(String mapto) throws MemoryAccessException, CorruptDataException {
        return getFloat(mapto).floatValue();
    }


    /**
     * Reads the mapto selector and return the primitive double (or Double) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return double the double value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public double getdouble(String mapto) throws MemoryAccessException, CorruptDataException {
        return getDouble(mapto).doubleValue();
    }


    /**
     * Reads the mapto selector and return the primitive boolean (or Boolean) located at that address.
     * @param mapto the mapto selector required to read this value
     * @return boolean the boolean value at this location
     * @throws CorruptDataException if the value cannot be located
     */
    public boolean getboolean(String mapto) throws MemoryAccessException, CorruptDataException {
        return getBoolean(mapto).booleanValue();
    }


}
