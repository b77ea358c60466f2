package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

/**
 * Generic DataObject instance, located in an address space by a mapto selector
 * and described by its object descriptor. Member selectors are resolved
 * relative to this object through its reader.
 */
public class DataObject implements StructuredObject {
    
    /** descriptor for this object */
    StructuredObjectDescriptor   descriptor = null;
    
    /** address of the object that we are describing */
    long                address = 0;
    
    /** address space in which this object resides, could be a main or library space */
    AddressSpaceProxy	context  = null;
    
    /** used to read the data from the context for this data object reference */
    DataLocator         reader      = null;
    
    /**
     * Constructor for a new DataObject. </br>
     * Note that the pointer or address mapped to must point to a structured member, not a primitive type. 
     * 
     * @param owner the owner of object reference
     * @param mapto the command to resolve
     * @param context the context in which to resolve
     * @throws CorruptDataException if resolution failed
     */
    public DataObject(Object owner, String mapto, AddressSpaceProxy context) throws CorruptDataException {
        this.context    = context;
        reader      = new DataLocator(owner, context);

        // Throws if no alternative of the selector resolves.
        reader.parse(mapto);
        descriptor = reader.getDescriptor();
        address = reader.getAddress();
        generateHashCode(address);

        // A selector that ends on a primitive or a union member leaves no descriptor. Such a
        // selector is refused, since the object must be a structured type.
        if (descriptor == null) {
            throw new CorruptDataException(new CorruptDataImpl("Mapto locator must resolve to a DataObject reference: '"+mapto+"'"));
        }

        // subsequent selectors on the reader resolve relative to this object
        reader.setOwner(this);
    } // end constructor


    /**
     * Get the descriptor recorded for this particular DataObject
     * @return StructuredObjectDescriptor the descriptor found for this instance
     */
    public StructuredObjectDescriptor getDescriptor() {
        return descriptor;
    }


    /**
     * Get the address of this instance of the DataObject 
     * @return long the address recorded for this DataObject value as parsed in the map to
     */
    public long getAddress() {
        return address;
    }
    
    
    /**
     * Returns the address for a member within this DataObject
     * @param mapto the selector for a DataObject field value to resolve
     * @return long the Address of this member value for the named member
     * @throws CorruptDataException if mapto could not be resolved.
     */
    public long getMemberAddress (String mapto) throws CorruptDataException {
        // This reuses the shared reader, so each call overwrites its type, member and descriptor
        // fields. Names not found elsewhere resolve from this object's address.
        reader.parse(mapto);
        return reader.getAddress();       
    }        


    /** 
     * An accessor which allows a change of address for this object instance
     * <p>
     * It is important to note that this is a DESTRUCTIVE modifier.
     * The object descriptor, context and all other vital contributors
     * are not altered.
     *
     * @param newAddress The new address for this object
     **/
    public void setAddress(long newAddress) {
        // The hash is recomputed so it stays consistent with equals. An instance whose address
        // changes while it is held in a hash-based collection can no longer be found there.
        address = newAddress;
        generateHashCode(address);
    } // end setAddress()

    
    /**
     * Get the current StructuredDataLocator for this DataObject , this can be manipulated externally to access 
     * different member data for this DataObject instance
     * 
     * @return StructuredDataLocator the reader currently in use by this DataObject
     */
    public StructuredDataLocator getReader() {
        return reader;
    }
    
    
    /**
     * Returns the string form of this DataObject, listing its descriptor,
     * address, context and reader.
     * 
     * @return String the string result of this object
     */
    public String toString() {
        return "D: `"+descriptor+"', A: `" + address + "', C:`"+context+"', R:`"+reader+"'";
    }

    
    /**
     * Returns the hash code that was generated for this Object from its address.
     * @return int the stored hashcode for this object
     */
    public int hashCode() {
        return myHashCode;
    } // end hashCode()

    
    /**
     * Hash code of this object, derived from its address.
     */
    protected int myHashCode;

    /** Merge the two halves of the address and store them as an int hash. */
    private void generateHashCode(long iAddress) {
        // Adds the high and low 32-bit halves. 0x0000000100000010 gives 1 + 0x10 = 0x11; colliding
        // hashes are still told apart by equals.
        myHashCode = (int)(iAddress >> 32) + (int)iAddress;
    } // end generateHashCode()

    
    /**
     * Two DataObject instances are equivalent if they have the same address.
     * @return boolean true if both are DataObjects at the same address
     */
    public boolean equals(Object obj) {
        // Descriptor and context are ignored, so objects of different types at the same address
        // are equal.
        return (obj instanceof DataObject && ((DataObject)obj).getAddress() == address);
    }


} // end com.ibm.dtfj.sov.data.DataObject
