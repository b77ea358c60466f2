/*
 * Reads settings first from system properties and then from a .svcdumprc file in the user's home
 * directory, loaded once at class initialisation. The typed getters build on getProperty, and
 * setProperty updates the in-memory table and appends a line to the file.
 */
package com.ibm.jvm.ras.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

public class SvcdumpProperties {

	protected static Properties props;
	
	static {
		try {
			// Assigned before the file is opened, so a missing or unreadable file still leaves an
			// empty, usable table.
			props = new java.util.Properties();
			String home = System.getProperty("user.home");
			String sep = System.getProperty("file.separator");
			FileInputStream is = new FileInputStream(home + sep + ".svcdumprc");
			try {
				props.load(is);
			} finally {
				is.close();
			}
		}
		catch (Exception e){
			/* don't tell the user they don't have a .svcdumprc if that's all 
			 * that's wrong. */
		}
	}

	public static String getProperty(String propName){
		String prop = System.getProperty(propName);
		if(prop != null) return prop;
		return props.getProperty(propName);
	}

	public static boolean getBooleanProperty(String propName, boolean deflt){
		String prop = getProperty(propName);
		if(prop == null) return deflt;	
		// A bare "name=" line counts as true; any text other than true, case ignored, gives false.
		if(prop.equals("") || prop.equalsIgnoreCase("true")) return true;
		return false;
	}

	public static int getIntProperty(String propName, int deflt, int radix){
		String prop = getProperty(propName);
		if(prop == null) return deflt;
		try {	
			return parseInt(prop, radix);
		}
		catch (NumberFormatException e){
			// A malformed value raises an Error instead of falling back to deflt.
			throw new Error("bad property: " + propName + " should be numeric but found " + prop);
		}
	}

	public static int getIntProperty(String propName, int deflt){
		return getIntProperty(propName, deflt, 10);
	}

	public static int parseInt(String str, int radix)
		throws NumberFormatException {
		// The prefix is stripped whatever the radix, so under radix 10 "0x10" yields 10.
		if(str.startsWith("0x") || str.startsWith("0X"))
			str = str.substring(2);
		return Integer.parseInt(str, radix);
	}

	public static int parseInt(String str)
		throws NumberFormatException {
		if(str.startsWith("0x") || str.startsWith("0X"))
			return parseInt(str, 16);
		// Without a prefix the text is read as decimal.
		return Integer.parseInt(str);
	}

	public static void setProperty(String propName, String propValue)
		throws Exception {
		String home = System.getProperty("user.home");
		String sep = System.getProperty("file.separator");		
		try {
			// The in-memory table changes first, so a failed write still leaves the new value
			// visible to getProperty.
			props.setProperty(propName, propValue);
			FileOutputStream os = 
				new FileOutputStream(home + sep + ".svcdumprc", true);
			PrintWriter pw = new PrintWriter(os);
			pw.println(propName + "=" + propValue);
			pw.close();
			os.close();
		} 
		catch (Exception e) {
			throw new Exception("Problem writing to " + home + sep + ".svcdumprc: " + e);
		}
	}	
}
