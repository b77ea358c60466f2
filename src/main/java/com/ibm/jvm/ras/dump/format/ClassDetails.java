/*
 * Holds details of one loaded class from a dump as public fields filled in by the caller, and
 * formats them for display.
 */
package com.ibm.jvm.ras.dump.format;

public class ClassDetails
{
	public long address;
	public String name;
	public String superName;
	public long superAddress;
	public short major_version;
	public short minor_version;
	public long methods;
	public long methods_count;
	public long fields;
	public long mirror_obj;
	public boolean loaderInitd;
	public long fields_count;
	public long instance_size;
	public long static_variable_values;
	public long static_variable_count;
	
	public String toString(){
		String retval;
		retval = "\nClass:" + name;
		if ( mirror_obj != 0 ) {
			retval += " (*** Shared Class ***, mirror@0x"+Long.toHexString(mirror_obj)+")";
		}
		retval += "\n  @0x" +  Long.toHexString(address) + "  version:" + major_version +"." + minor_version+"\n";  
		retval += "  super:" +superName+"  @0x"+Long.toHexString(superAddress)+"\n";
		retval += "  methods:"+"@0x"+Long.toHexString(methods) + "   method count:" + methods_count +"\n";
		retval += "  Class Loader Initialized: "+ loaderInitd+"\n";
		retval += "  fields:"+"@0x"+Long.toHexString(fields) + "   fields count:" + fields_count;
		retval += "   instance size:"+ instance_size+"\n";
		retval += "  statics:"+"@0x"+Long.toHexString(static_variable_values) + "   statics count:" + static_variable_count;
		return retval;
	}


	public String name(){
	    return name;
	}

	
}
