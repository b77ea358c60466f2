/*
 * Reads a line-oriented text dump and reports each record to a HeapdumpContentHandler, and the
 * constructor runs the whole parse. skipHeader leaves currentLine on the first record, and parse
 * reads the next line at the end of each pass. A line starting with 'a' is a primitive array of
 * type 1 with a decimal length. A line starting with 'n' carries an address, a class text and hex
 * child addresses, and a 'c' in its second column marks it as a class. Any other first character
 * ends the parse.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;

import java.io.LineNumberReader;
import java.io.Reader;

/**
* This class parses a simple text file dump of class and
* instance object information.
*/
public class JavatraceParser {

	HeapdumpContentHandler handler;
	LineNumberReader lnr;
	String currentLine;
	/**
	 * Shared by every instance: the number of extra groups of 'n'/'a' lines that skipHeader passes
	 * over before the first record is taken.
	 */
	static int skip = 0;

	JavatraceParser(HeapdumpContentHandler handler, Reader r) throws Exception {
		this.handler = handler;
		parse(r);
	}

	void parse(Reader r) throws Exception {
		lnr = new LineNumberReader(r);
		skipHeader();
		while (currentLine != null) {
				int lineno = lnr.getLineNumber();
			if (currentLine.length() == 0) {
				// skip
				System.out.println("blank line? " + lineno);
			} else {
				char c = currentLine.charAt(0);
				if (c == 'n' || c == 'a') {
					// the address starts at column 3
					int start = 3;
					int end_of_address = currentLine.indexOf(' ', start);
					// Fields are space-separated, and the token right after the address is passed
					// over. For "nc 1a2b 16 Foo 3c 4d" the address is "1a2b" (columns 3 to 6),
					// start_of_length lands on "Foo", and "3c" and "4d" become the children.
					int start_of_length = currentLine.indexOf(' ', end_of_address + 1) + 1;
					int end_of_length = currentLine.indexOf(' ', start_of_length);
					if (end_of_length == -1) end_of_length = currentLine.length();
					int address = 0;
					try {
						address = Integer.parseInt(currentLine.substring(start, end_of_address), 16);
					} catch (Exception ex) {
						// An unreadable address is reported and the line is still processed with
						// address 0.
						handler.error("bad address? " + lineno + ": " + currentLine);
					}
					if (c == 'a') {
						int length = 0;
						try {
							length = Integer.parseInt(currentLine.substring(start_of_length, end_of_length), 10);
						} catch (Exception ex) {
							handler.error("bad array size? " + lineno + ": " + currentLine);
						}
						handler.primitiveArrayDump(address, 1, length);
					} else {
						String objectClass = currentLine.substring(start_of_length, end_of_length);
						// now continue processing for the potential children
						IntegerArray children = new IntegerArray();
						int pos_of_object = currentLine.indexOf(' ', end_of_length);
						if (pos_of_object != -1) {
							int start_of_object = pos_of_object + 1;
							int next = 0;
							while (next != -1) {
								int end_of_object;
								next = currentLine.indexOf(' ', start_of_object);
								if (next == -1) {
									end_of_object = currentLine.length();
									if (start_of_object == end_of_object)
										break;
								} else {
									end_of_object = next;
								}
								int object = 0;
								try {
									object = Integer.parseInt(currentLine.substring(start_of_object, end_of_object), 16);
								} catch (NumberFormatException ex) {
									handler.error("bad number? " + lineno + ": " + currentLine);
									// A bad child address is reported and skipped, and the rest
									// of the line is still read.
									start_of_object = next + 1;
									continue;
								}
								children.add(object);
								start_of_object = next + 1;
							}
						}
						if (currentLine.charAt(1) == 'c') {
							// class dump
							handler.classDump(address, objectClass, children.toArray(), 300);
						} else {
							// Classes are always given size 300, while an instance is sized at 4
							// bytes per child plus 8, so two children give 16.
							handler.instanceDump(address, objectClass, children.toArray(), children.size() * 4 + 8);
						}
					}
				} else {
					System.out.println("strange line? " + lineno + ": " + currentLine);
					return;
				}
			}
			currentLine = lnr.readLine();
		}
	}

	/**
	* skip the header by reading until the line begins with n
	* skip is used to skip past some groups of lines before starting
	*/
	void skipHeader() throws Exception {
		String line;
		for (;;) {
			line = lnr.readLine();
			if (line.length() == 0) continue;
			if (line.charAt(0) == 'n') break;
		}
		currentLine = line;
		for (int i = 0; i < skip; i++) {
			for (;;) {
				line = lnr.readLine();
				if (line.length() == 0) continue;
				if (line.charAt(0) != 'n' && line.charAt(0) != 'a') break;
			}
			// The line that ended the group is dropped and the one after it becomes the current
			// line.
			currentLine = lnr.readLine();
		}
	}
}
