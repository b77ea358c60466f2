package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.ras.dump.plugins.DvTraceFmtPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.util.Date;
import java.util.Vector;

/**
 * A class which implements a thread which is used to get formatted
 * trace output from a Pipe stream.  This class reads the Trace data
 * as raw Strings and fills a Vector with the data, telling the
 * parent plugin each time that the data is available.
 */
public class TraceFormatterListener extends Thread {
	
	private BufferedReader br = null;
	private Vector output = null;
	private CommandPluginResponse cpr = null;
	private InputStreamReader isr = null;

	/**
	 * A little setup to get going.
	 */
	public TraceFormatterListener( 
		PipedInputStream pis, Vector output, CommandPluginResponse cpr ) {
		this.output = output;
		this.cpr = cpr;
		this.isr = new InputStreamReader( pis );
		this.br = new BufferedReader( this.isr );
	}
	
	/**
	 *NOTES: We need to do a little work here to make sure we don't
	 * sit here forever.  We'll use the waitFlag from the parent thread
	 * for that, and give up after 2 minutes without data.
	 */
	public void run() {
		boolean done = false;
		String line = null;
		long after = new Date().getTime();

		// Handshake through waitFlag: this thread sets 1 at start. The parent sets 2 when it is
		// finished. This loop answers with 3 and, on the next pass, drains once more and closes.
		// Checking for 3 before turning 2 into 3 guarantees that final drain.
		DvTraceFmtPlugin.waitFlag = 1;
		
		while( !done ) {
			try {
				// Only lines already buffered are taken, so the loop keeps polling without
				// sleeping.
				while( this.br.ready() ) {
					line = this.br.readLine();
					this.output.add( line );
					this.cpr.output( this.output );
					// Each line is sent on its own, and the shared Vector is emptied after every
					// call.
					this.output.clear();
					// The timeout counts from the last line read, not from the start.
					after = new Date().getTime();
				}
			}
			catch( IOException e ) {
				// A read error is reported but does not end the loop.
				this.output.add( "ERROR: Exception reading data from pipe." );
				this.cpr.output( this.output );
				this.output.clear();
			}
		
			if( DvTraceFmtPlugin.waitFlag == 3 ) {
				try {
					this.br.close();
					this.isr.close();
				}
				catch( IOException e ) {
					this.output.add( "ERROR: Exception closing stream to pipe." );
					this.cpr.output( this.output );
					this.output.clear();
				}
				done = true;
			}
			
			/* Let the caller know that we're getting ready to go away...
			 * so that everything behaves nicely. :)
			 */
			if( DvTraceFmtPlugin.waitFlag == 2 ) {
				DvTraceFmtPlugin.waitFlag = 3;
			}
			
			/* If it's been more than 2 minutes since we've read anything from the pipe
			 * then let's give up.
			 */
			if( new Date().getTime() > ( after+120000 ) ) {
				done = true;
				try {
					this.br.close();
					this.isr.close();
				}
				catch( IOException e ) {
					this.output.add( "ERROR: Exception closing stream to pipe." );
					this.cpr.output( this.output );
					this.output.clear();
				}
				this.output.add( "ERROR: Timeout by listener - No activity detected for 2 minutes." );
				this.cpr.output( this.output );
				this.output.clear();				
			}
		}
	}
}
