/*
 * Holds one environment variable as a name and value pair.
 */
package com.ibm.dtfj.sov.image;

public class EnvVarProxy {
	
	private String name;
	private String value;
	
	public EnvVarProxy(String name_, String value_) {
		name = name_;
		value = value_;
	}
	
	public EnvVarProxy(String nameAndValue) {
		// Splits at the first '=', so "A=b=c" gives name "A" and value "b=c"; the string must
		// contain an '='.
		int s = nameAndValue.indexOf('=');
		name = nameAndValue.substring(0, s);
		value = nameAndValue.substring(s +1);
	}
	
	public String toString() {
		return (name + " = " + value);
	}
	
	public String getName() {
		return (name);
	}
	
	public String getValue() {
		return (value);
	}
	
}
