/*
 * Reads a text heap dump and reports each object record to a HeapdumpContentHandler, all from the
 * constructor. A VersionDetector first scans the file through its own reader to decide whether
 * records carry flags, then a second reader walks the records. Primitive arrays are reported with
 * element counts; every other record is followed by a line of referenced addresses.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;

import java.io.FileReader;
import java.io.LineNumberReader;

public class HeapdumpParser extends Base {
    HeapdumpContentHandler handler;
    LineNumberReader rin;
    String line;
    VersionDetector dt;
    boolean dbg = false;
    HeapdumpParser(HeapdumpContentHandler hch,String h) throws Exception {
	handler = hch;
	parse(h);
    }
    void parse(String h) throws Exception {
	LineNumberReader dr = new LineNumberReader(new FileReader(h));
	try {
	dt = new VersionDetector(dr);
	rin = new LineNumberReader(new FileReader(h));
	String oh = null;
	String flags;
	int j = 12;

        final boolean hasFlags = dt.hasFlags();
	while ((line=rin.readLine()) != null) {
	    if (line.startsWith("//")) { continue; }
	    if (!line.startsWith("0x")) {
		System.err.println("Expected 0x... on line "+rin.getLineNumber()+" but got: "+line);
		continue;
	    }
	    // Characters 2 to 9 hold the address, as in "0x0012ABCD [24] class Foo"; the cast to int
	    // later keeps 32 bits.
	    String objects = line.substring(2,10);
	    long address = Long.parseLong(objects,16);
            if (hasFlags) {
                // find flags marker
                if (line.charAt(11) != '<') {
                    System.err.println("Missing flags marker '<' on line "+rin.getLineNumber()+" in: "+line);
                    continue;
                }
                j = 12;
                while (line.charAt(j)!='>') { j++; } // find end marker
                flags = line.substring(12,j);
                // For "0x... <flags> [size]", j ends up on the first size digit, three past '>',
                // so charAt(j-1) must be '['; without flags the '[' sits at index 11.
                j = j + 3;
            } else {
                j = 12;
            }
	    int m = j;
	    if (line.charAt(j-1) != '[') {
		System.err.println("Missing size marker '[' on line,position: "+rin.getLineNumber()+","+(j-1)+" in: "+line);
		continue;
	    }
	    while (line.charAt(j)!=']') { j++; } // find end marker
	    int size = Integer.parseInt(line.substring(m,j));
	    m = j + 2;
	    String classified = line.substring(m);
	    // element type codes: 4 bool, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long
	    if (classified.startsWith("primitive array")) {
		// Arrays of primitive types have size in bytes
		handler.primitiveArrayDump((int)address,5,size/2);
	    } else if (classified.startsWith("byte[]")) {
		handler.primitiveArrayDump((int)address,8,size);
	    } else if (classified.startsWith("char[]")) {
		handler.primitiveArrayDump((int)address,5,size/2);
	    } else if (classified.startsWith("short[]")) {
		handler.primitiveArrayDump((int)address,9,size/2);
	    } else if (classified.startsWith("int[]")) {
		// Counts come from the byte size, so an int[] of size 40 gives 40/4 = 10 elements;
		// "primitive array" is treated as char.
		handler.primitiveArrayDump((int)address,10,size/4);
	    } else if (classified.startsWith("long[]")) {
		handler.primitiveArrayDump((int)address,11,size/8);
	    } else if (classified.startsWith("float[]")) {
		handler.primitiveArrayDump((int)address,6,size/4);
	    } else if (classified.startsWith("double[]")) {
		handler.primitiveArrayDump((int)address,7,size/8);
	    } else if (classified.startsWith("bool[]")) {
		handler.primitiveArrayDump((int)address,4,size);
	    } else {
		// references follow on the next line, tab-indented and space-separated
		IntegerArray sints = new IntegerArray();
		// References are read with read() on the same reader, so the next readLine starts at the
		// following record.
		char c = (char)rin.read();
		if (c!='\t') {
		    System.err.println("Expected \\t... on line "+rin.getLineNumber()+" but got: "+c+rin.readLine());
		} else {
		    if (dbg) { System.out.println("begin parsing refs at "+objects); }
		    boolean done = false;
		    while (!done) {
			StringBuffer b = new StringBuffer();
			while (true) {
			    // A token is added only when a space ends it, not when a newline or end of input
			    // does; substring(2) then drops "0x".
			    int r = rin.read(); c = (char)r; if (c==' ') { break; } else if (c=='\n' || r==-1) { done = true; break; } else { b.append(c); } 
			}
			if (!done) {
			    String addr = b.substring(2);
			    try {
				sints.add((int)Long.parseLong(addr,16));
			    } catch (Exception ex) { 
				ex.printStackTrace();
				System.err.println("something dodgy here on line "+rin.getLineNumber());
			    }
			}
		    }
		    if (dbg) { System.out.println("end parsing refs"); }
		}
		if (verbose && sints.size()>1000) { System.out.println("found large array of size "+sints.size()+" at 0x"+hex((int)address)); }
		// The prefix is cut so the handler gets the bare class or element type name; any other
		// record is an instance named by its whole description.
		if (classified.startsWith("class ")) {
		    handler.classDump((int)address,classified.substring(6),sints.toArray(),size);
		} else if (classified.startsWith("array of ")) {
		    handler.objectArrayDump((int)address,classified.substring(9),sints.toArray(),size);
		} else {
		    handler.instanceDump((int)address,classified,sints.toArray(),size);
		}
	    }
	}
	} finally {
	    dr.close();
	    // rin is still null if the VersionDetector throws.
	    if (rin != null) { rin.close(); }
	}
    }

    String className() { return "HeapdumpParser"; }
}
