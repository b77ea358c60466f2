/*
 * Keeps up to five dump paths, newest first, in a file in the user's home directory. The
 * constructor reads the file, addEntry moves a path to the front, and only saveHistoryEntries
 * writes the list back.
 */
package com.ibm.jvm.ras.dump.format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * The dumps opened last, newest first, kept in ~/.dumpviewer_history between runs.
 */
public class DvFileHistory {

	static final int MAX_ENTRIES = 5;
	File historyFile = new File(System.getProperty("user.home"), ".dumpviewer_history");
	Vector entries = new Vector();

	public DvFileHistory() {
		try {
			BufferedReader in = new BufferedReader(new FileReader(historyFile));
			String line;
			// Lines beyond MAX_ENTRIES are ignored.
			while (null != (line = in.readLine()) && entries.size() < MAX_ENTRIES) {
				entries.add(line);
			}
			in.close();
		} catch (IOException e) {
			// no history yet
		}
	}

	public Vector getEntries() {
		return entries;
	}

	public void addEntry(String fileName) {
		// Keying on the absolute path and removing it first avoids duplicates: [a,b,c,d,e] plus c
		// gives [c,a,b,d,e]; plus a new f it is trimmed back to [f,a,b,c,d].
		String path = new File(fileName).getAbsolutePath();
		entries.remove(path);
		entries.add(0, path);
		if (entries.size() > MAX_ENTRIES) {
			entries.setSize(MAX_ENTRIES);
		}
	}

	public void saveHistoryEntries() {
		try {
			// Rewrites the whole file from the list.
			PrintWriter out = new PrintWriter(new FileWriter(historyFile));
			for (int i = 0; i < entries.size(); i++) {
				out.println(entries.elementAt(i));
			}
			out.close();
		} catch (IOException e) {
			DvUtils.writetoTrace(" Unable to save the file history: " + e.getMessage());
		}
	}
}
