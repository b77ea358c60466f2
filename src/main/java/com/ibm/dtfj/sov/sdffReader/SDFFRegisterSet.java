package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.RegisterSet;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

/**
 * A <code>RegisterSet</code> contains the unique state of general
 * purpose registers for a particular stack frame.
 */

class SDFFRegisterSet implements RegisterSet {
    /**
     * Parallel lists: index i of names pairs with index i of values.
     */
    private Vector names = new Vector();
    private Vector values = new Vector();

    public String toString() {
        StringBuffer stuffToReturn = new StringBuffer();

        Iterator iNames = names.iterator();
        Iterator iValues = values.iterator();
        
        // Relies on both lists holding exactly count entries, which the constructor ensures.
        for (int j = 0 ; j < count ; j++)
        {
            
        	stuffToReturn.append("Register name " 
				+ (String) iNames.next() 
				+ " value " 
				+ ((Long) iValues.next()).longValue() 
				+ '\n');
        }
        
        return stuffToReturn.toString();
    }

    
    public long getValue(int i) {
        return ((Long) values.get(i)).longValue();
    }

    
    public String getName(int i) {
        return (String) names.get(i);
    }

    public long getCount() {
        return count;
    }

	private long count;
	private long size;
    
	public SDFFRegisterSet(long offset, RandomAccessFile SDFFFileHeaderSegment) throws IOException
	{
	    Trace.writeToTrace("Entry to SDFFRegisterSet:constructor...");
		
		Trace.writeToTrace("  .... Loading SDFFRegisterSet object from file :" + offset);

		// as usual, convert the file offset into a seek
		SDFFFileHeaderSegment.seek(offset);
		
		byte[] name;
		long value;

		// read the length to move past it
		SDFFFileHeaderSegment.readLong(); // skip length

		// Record layout is the length, an 8-byte field, the register count, then the register
		// size.
		SDFFFileHeaderSegment.skipBytes(8);
		count = SDFFFileHeaderSegment.readLong(); //number of reg records following this one
		size = SDFFFileHeaderSegment.readLong(); //size of the following registers

		Trace.writeToTrace("  .... count of registers in this section is:" + count + " with size " + size);
		// Any register size other than 4, 8 or 16 is treated as an empty set, so no entries are
		// read.
		if(size != 4 && size != 8 && size != 16) {
			count = 0;
			size = 0;
		}

		int numRegisters = (int)count;
		for (int i = 0; i < numRegisters; i++) {
			// Each register is an 8-byte ASCII name followed by an 8-byte value, whatever the size
			// field says.
			name = new byte[8];
			SDFFFileHeaderSegment.read(name);
			String t = new String(name, "ASCII");
			value = SDFFFileHeaderSegment.readLong();
			names.add(t);
			values.add(new Long(value));
		}
		
		Trace.writeToTrace("Exit from SDFFRegister:constructor");		
	}


}
