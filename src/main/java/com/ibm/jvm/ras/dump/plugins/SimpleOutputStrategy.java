/*
 * Passes each string and vector straight to its command response; flush does nothing because
 * nothing is buffered.
 */
package com.ibm.jvm.ras.dump.plugins;

import java.util.Vector;

public class SimpleOutputStrategy extends OutputStrategy {

	SimpleOutputStrategy( CommandPluginResponse cpr ) {
		super( cpr );
	}
	
	void output ( String s ) {
		cpr.output( s );
	}
	
	void output( Vector v ) {
		cpr.output( v );
	}
	
	void flush() {
		// Do nothing in this implementation
	}
}
