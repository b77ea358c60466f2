/*
 * Abstract output sink for plugins: subclasses send strings and vectors on and define flush,
 * wrapping either a command response or another strategy.
 */
package com.ibm.jvm.ras.dump.plugins;

import java.util.Vector;

public abstract class OutputStrategy  {

	OutputStrategy outputStrategy;
	CommandPluginResponse cpr;
	
	OutputStrategy( CommandPluginResponse cpr ) {
		this.cpr = cpr;
	}
	
	OutputStrategy ( OutputStrategy outputStrategy ) {
		this.outputStrategy = outputStrategy;
	}
	
	
	abstract void output( String s );
	abstract void output( Vector v );
	abstract void flush( );
	
}
