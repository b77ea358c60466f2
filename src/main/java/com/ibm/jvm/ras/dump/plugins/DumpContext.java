package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvThread;
import com.ibm.jvm.ras.dump.frame.LoadMap;
import com.ibm.jvm.ras.dump.frame.ThreadContext;

import java.io.File;

/**
 * This is really a metalayer that would reside on top of the Context level as
 * well as the metalayer for the dump readers
 */
class DumpContext {

	static File getJvmMapFile(LoadMap[] loadmaps) {

		// Always null, so callers must handle having no map file.
		return null;

	}

	/**
	 * Abstracts out the idea of retrieving a 'named' field from guts of the HPI
	 * module in the current dump.
	 */

	static ThreadContext getHpiContext(DvThread thread, DvAddressSpace addrSpace) {

		return null;

	}

	/**
	 * Create a ThreadContext for a given thread in the dump
	 */

	static ThreadContext getDumpContext(DvThread thread) {
		long stackP = 0;
		// A thread without an ee address gets a context with stack pointer 0.
		if (thread.eeAddress() != null) {
			stackP = thread.eeAddress().getAddressAsLong();
		}
		// Only the stack pointer is set. The other four values are 0.
		return new ThreadContext(stackP, 0, 0, 0, 0);
	}
}
