/*
 * Holds all output in one unbounded Vector, and nothing reaches the CommandPluginResponse until
 * flush passes the whole buffer to it and then clears it.
 */
package com.ibm.jvm.ras.dump.plugins;

import java.util.Iterator;
import java.util.Vector;

/**
 * @memo Buffer all the output before forwarding it on.
 */
public class BufferedOutputStrategy extends OutputStrategy {

	// perhaps this should be an Iterator
	private Vector buf;

	

	public BufferedOutputStrategy(CommandPluginResponse cpr, int initsize) {
		super(cpr);
		buf = new Vector(initsize);
	}


	public BufferedOutputStrategy(CommandPluginResponse cpr) {
		this(cpr, 100);
	}
	

	void output(String o) {
		buf.add(o);
	}

	void output(Vector o) {
		buf.addAll(o);
	}

	void flush() {
		cpr.output(buf);
		buf.clear();
	}
	
	String bufferContents() {
		StringBuffer sb = new StringBuffer();
		
		
		// Newlines go only between entries, so "a" and "b" yield "a\nb", and an empty buffer
		// yields an empty string.
		for (Iterator i = buf.iterator(); i.hasNext(); ) {
			sb.append((String) i.next());
			if (i.hasNext()) {
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
}
