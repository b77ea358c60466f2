/*
 * Holds one module's address, name, size and type, trims the name at a NUL and traces each
 * creation; toString prints it as two tab-indented lines.
 */
package com.ibm.jvm.ras.dump.format;

public class DvModule {

	public DvAddress moduleAddress;
	public String moduleName;
	public long moduleSize;
	public int moduleType=MODULE_IS_UNDETERMINED;

	public static final int MODULE_IS_UNDETERMINED = 0;

	public static final int MODULE_IS_TEXT = 1;

	public static final int MODULE_IS_DATA = 2;


	public DvModule(DvAddress moduleAddress, String moduleName,
			long moduleSize, int moduleType) {
		
		
		super();

		// Set the fields
		this.moduleAddress = moduleAddress;
		// Cut the name at the first NUL character, if any
		int nullPos= moduleName.indexOf(0);
		// Only a NUL after the first character cuts the name, so "ab\0cd" becomes "ab", but a
		// leading NUL keeps the whole string.
		if (nullPos>0) {
			this.moduleName = moduleName.substring(0,nullPos);
		}
		else {
			this.moduleName = moduleName;
		}
		this.moduleSize = moduleSize;
		this.moduleType = moduleType;
		// Traces the uncut name, and moduleAddress must not be null.
		DvUtils.writetoTrace("\tNew DvModule created.. "+moduleName+": @0x"+Long.toHexString( moduleAddress.getAddressAsLong())+
				":"+moduleSize);


	}

	public DvModule() {

		super();

	}

	public DvAddress address() {
		return moduleAddress;
	}

	public String name() {
		return moduleName;
	}

	public long size() {
		return moduleSize;
	}


	public String toString() {

		String moduleStr = "";

			moduleStr+="\t";
			moduleStr += name();
			moduleStr+="\n";
			// A size of 4096 prints as "length=4096(0x1000)".
			moduleStr+="\t\t at 0x"+Long.toHexString(address().getAddressAsLong())+" \tlength="+size()+"(0x"+Long.toHexString(size())+")";
		return moduleStr;
	}

}
