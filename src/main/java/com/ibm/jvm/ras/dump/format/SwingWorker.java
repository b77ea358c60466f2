package com.ibm.jvm.ras.dump.format;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread, then finished() on the event dispatch thread.
 */
public abstract class SwingWorker {

	private Object value;

	public abstract Object construct();

	public void finished() {
	}

	public Object get() {
		return value;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				value = construct();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		}).start();
	}
}
