/*
 * On window close, saves the file history through saveHistoryEntries, then ends the JVM with
 * status 0.
 */
package com.ibm.jvm.ras.dump.format;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DVExitListener extends WindowAdapter 
{
	DvFileHistory history;

	public DVExitListener(DvFileHistory fileHistory)
	{
		this.history = fileHistory;

	}

	public void windowClosing(WindowEvent e)
	{
		doTerminationCode();
	}

	public void doTerminationCode()
	{
		history.saveHistoryEntries();
		System.exit(0);
	}
}
