package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvDump;

import java.util.Observable;
import java.util.Vector;

/**
 * The encapsulation of the (possible responses) that a dump sent into Output
 * by command plugins.
 */
public class CommandPluginResponse extends Observable {

	//This DvDump object is to be populated by plugin to start new dump viewing session.
	private DvDump dump_return = null;
	
	//An indicator to tell if created by DumpViewer
	private boolean isDumpviewerCommand = false;
	
	//If created by DumpViewer, response goes into here.
	private Vector response = null;
	
	/**
	 * To be used where the output goes to Observers
	 */
	public CommandPluginResponse() {
		super();	
	}
	
	/**
	 * Create CommandPluginResponse instance for use by DumpViewer
	 * @param v the Vector object to contain responts of plugin invocation.
	 */
	public CommandPluginResponse(Vector v) {
		super();
		// Only this instance writes into v instead of notifying observers.
		isDumpviewerCommand = true;
		response = v;
	}



	/**	 
	 * Indicates that a new dump return (intended to start a  new Dump Viewing Session)
	 * has been returned by the plugin.
	 * 
	 * @param dump the DvDump object
	 */
	public void setDumpReturned(DvDump dump) {
		dump_return = dump;
	}
	
	/**
	 * Gets the DvDump object created and returned as a result of a plugin request.
	 * @return the returned DvDump, or null
	 */
	public DvDump getDumpReturned() {
		return dump_return;
	}

    /**
     * This is used instead of a normal subsystem call to System.out.println();
     * or printf();
     * 
     * @param o
     *            the Object to be written for the Observer
     */
	public void output(Object o) {
		// Observers receive the object itself, not a copy.
		if (false == isDumpviewerCommand) {
			setChanged();
			notifyObservers(o);
		} else if (o instanceof Vector) {
			// A copy is stored, so the caller may clear its Vector afterwards, as the output
			// strategies do on flush.
			Object ob = ((Vector) o).clone();
			response.add((Vector) ob);
		} else if (o instanceof String) {
			String str = new String((String) o);
			response.add(str);
		} else {
			// Anything other than a Vector or String is dropped with this message.
			System.err.println(" cpr:output - o was not a Vector or String");
		}

    }
}
