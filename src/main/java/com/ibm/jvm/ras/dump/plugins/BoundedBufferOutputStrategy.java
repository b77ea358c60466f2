package com.ibm.jvm.ras.dump.plugins;

import java.util.Vector;

/**
 * @memo set the desired buffer size for the output strategy
 */
public class BoundedBufferOutputStrategy extends OutputStrategy {

	// perhaps this should be an Iterator
	private Vector buf;

	int limit;
	
	public BoundedBufferOutputStrategy(CommandPluginResponse cpr, int maxsize) {
		super(cpr);
		buf = new Vector(maxsize);
		limit = maxsize;
	}


	public BoundedBufferOutputStrategy(CommandPluginResponse cpr) {
		this(cpr, 100);
	}
	

	void output(String o) {
		
		// Flushing before the add keeps a flush of single lines at no more than limit entries.
		if (buf.size() + 1 > limit) {
			flush();
		}
		buf.add(o);
	}

	void output(Vector o) {
		// A batch bigger than limit is still added whole after the flush, so the buffer can then
		// exceed limit.
		if (buf.size() + o.size() > limit) {
			flush();
		}
		buf.addAll(o);
	}

	void flush() {
		cpr.output(buf);
		buf.clear();
	}

}
