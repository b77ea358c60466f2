/*
 * Renders loaded data as text: subclasses supply metadata bytes and modules, and toString prints
 * the metadata in the platform default charset, then one line per module, or a placeholder when
 * there is no module array.
 */
package com.ibm.jvm.ras.dump.format;

public abstract class DvLoaded {

	public abstract DvModule[] getModules();
	public abstract byte[] getMetadata();
	
	
	public String toString()
	{
		StringBuffer sbr = new StringBuffer("\nLoaded data\n==============\n");
		byte[] tmpBytes = getMetadata();
		
		if (null != tmpBytes) {
			String tmpStr = new String(tmpBytes);
			sbr.append("\n  Metadata: " + tmpStr  + "\n");
		}
		
		DvModule[] tmpModulesA = getModules();
		if (null != tmpModulesA) {
			for(int i=0; i<tmpModulesA.length; i++) {
				String tmpString = tmpModulesA[i].toString();
				sbr.append(tmpString+"\n");
			}
		} else {
			sbr.append("\n\t ---- no module information available ----\n");
		}

		return sbr.toString();

	}

}
