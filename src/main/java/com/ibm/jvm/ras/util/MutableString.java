/*
 * Editable character sequence over a StringBuffer whose equals compares content with both Strings
 * and other MutableStrings.
 */
package com.ibm.jvm.ras.util;

public class MutableString {

	StringBuffer buffer;

	public MutableString() {
		this.buffer = new StringBuffer();
	}

	public MutableString(StringBuffer name) {
		// Copies the contents, so later changes to name do not reach this string.
		this.buffer = new StringBuffer(name.toString());
	}

	public MutableString append(char c) {
		this.buffer.append(c);
		return this;
	}

	public boolean startsWith(String s) {
		int len = s.length();
		if (this.buffer.length() < len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) != this.buffer.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public void clear() {
		this.buffer.delete(0, this.buffer.length());
	}

	public MutableString delete(int off, int end) {
		this.buffer.delete(off, end);
		return this;
	}

	public int hashCode() {
		int res = 0;
		for (int i = 0, len = this.buffer.length(); i < len; i++) {
			// Same 31-based formula as String.hashCode, so a MutableString hashes like a String
			// with the same characters.
			res = 31 * res + this.buffer.charAt(i);
		}
		return res;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		int len;
		if (o instanceof String) {
			String s = (String) o;
			// Lengths must match before characters are compared one by one; any other case falls
			// through to false.
			if ((len = this.buffer.length()) == s.length()) {
				for (int i = 0; i < len; i++) {
					if (this.buffer.charAt(i) != s.charAt(i)) {
						return false;
					}
				}
				return true;
			}
		} else if (o instanceof MutableString) {
			MutableString string = (MutableString) o;
			if ((len = this.buffer.length()) == string.buffer.length()) {
				for (int i = 0; i < len; i++) {
					if (this.buffer.charAt(i) != string.buffer.charAt(i)) {
						return false;
					}
				}
				return true;
			}
		}

		return false;
	}

	public String toString() {
		return this.buffer.toString();
	}

	public Object clone() {
		// Goes through the copying constructor, so the clone gets its own buffer.
		return new MutableString(this.buffer);
	}

	static void Assert(boolean f) {
		if (!f) {
			throw new Error("Assert failed!");
		}
	}
}
