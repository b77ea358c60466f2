package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.CommandPlugin;
import com.ibm.jvm.ras.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.ras.dump.plugins.DvObjectsCommands;
import com.ibm.jvm.ras.dump.sdff.SDFFDump;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * The dump viewer's command interpreter: it loads the plug-ins, opens the dump, matches each
 * command line against the plug-ins' command tables and runs the command, and receives their
 * output as the Observer of their responses.
 * Usage: java com.ibm.jvm.ras.dump.format.DvConsole &lt;dumpfile&gt;, then one command a line.
 */
public class DvConsole implements Observer
{
	public static DvDump theDump = null;
	public static boolean echoOn = false;
	static PrintStream original_output = System.out;
	public static String fullVersion = "Dumpviewer 1.0";

	/**
	 * The plug-ins, by class name in com.ibm.jvm.ras.dump.plugins. In GUI mode name+"Gui" is tried
	 * first; a class that is not present is skipped.
	 */
	static String[] pluginNames = { "DvBaseFmtCmdsSov", "DvBaseCommands", "DvClassCommands",
		"DvClassSupportSov", "DvObjectsCommands", "DvGeneralSov", "DvXeCommands", "DvXeCommandsSov",
		"DvTraceFmtPlugin", "DvTraceFmtSov", "DvSvcdumpCommands", "DvHeapDumpPlugin", "DvStorageCommands" };

	boolean gui;

	public DvConsole(boolean gui)
	{
		this.gui = gui;
		original_output = System.out;
		DvUtils.plugins.clear();
		for (int i = 0; i < pluginNames.length; i++) {
			Object plugin = null;
			String name = "com.ibm.jvm.ras.dump.plugins." + pluginNames[i];
			if (gui) {
				plugin = newInstance(name + "Gui");
			}
			if (null == plugin) {
				plugin = newInstance(name);
			}
			if (null != plugin) {
				DvUtils.plugins.add(plugin);
			}
		}
	}

	private static Object newInstance(String className)
	{
		try {
			return Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			DvUtils.errorMsg(" Unable to load plugin " + className + ": " + e, 0);
			return null;
		}
	}

	public static DvDump getCurrentDump()
	{
		return theDump;
	}

	/**
	 * @return the loaded plug-ins
	 */
	public static Vector getPlugins()
	{
		return DvUtils.plugins;
	}

	public static PrintStream getOriginal_output()
	{
		return original_output;
	}

	/**
	 * Opens an SVC dump (svcdump.Dump) or an SDFF dump, loads its C types, lets the plug-ins identify it and sets up the hints
	 * of the current thread's JVM.
	 */
	public boolean openDump(String fileName)
	{
		try {
			theDump = com.ibm.jvm.ras.svcdump.Dump.isSupportedSource(fileName) ? new com.ibm.jvm.ras.svcdump.Dump(fileName) : new SDFFDump(fileName);
		} catch (Exception e) {
			output(" Unable to open dump " + fileName + ": " + e.getMessage());
			return false;
		}
		byte[] typedefs = theDump.getCTypedefs();
		if (null != typedefs) {
			new CTypeFile(typedefs);
		}
		DvUtils.setValue("DUMP", fileName);
		DvUtils.values.remove("THREAD");
		DvUtils.jvmHints.clear();
		DvUtils.jvmOfSpace.clear();
		DvUtils.suffix = null;
		DvAddressSpace as = (DvAddressSpace)DvUtils.getAPT(theDump, "A");
		DvThread thread = (DvThread)DvUtils.getAPT(theDump, "T");
		for (int i = 0; i < DvUtils.plugins.size(); i++) {
			CommandPlugin cp = (CommandPlugin)DvUtils.plugins.elementAt(i);
			Vector match = new Vector();
			if (cp.hasOnDumpIdentified && cp.onDumpIdentified(theDump, match, new Vector(), cp.getClass().getName())
				&& match.size() > 0) {
				DvUtils.suffix = (String)match.elementAt(0);
			}
		}
		if (null != thread) {
			DvUtils.setValue("THREAD", thread.id());
			long jvm = DvUtils.jvmFromThreadId(thread.id());
			CTypeObject jvmObject = DvUtils.formatAddrAsType(as, as.createAddress(jvm), "Jvm");
			if (0 != jvm && null != jvmObject) {
				DvUtils.setupJVMHints(jvmObject, jvm, as);
			}
		}
		return true;
	}

	/**
	 * Runs one command line; in the GUI its output goes to Dumpviewer.savedConsoleOutput.
	 */
	public void execValidCommand(String line)
	{
		try {
			doCommand(line.trim());
		} finally {
			Dumpviewer.waitingOnConsoleCommand = false;
		}
	}

	/**
	 * Parses "VERB [MODIFIER[(params)| params]]", runs the first plug-in command whose table entry
	 * matches (exact modifiers before "*"), else SET, HELP or QUIT.
	 * @return false after QUIT
	 */
	boolean doCommand(String line)
	{
		if (line.length() == 0) {
			return true;
		}
		String[] words = line.split("\\s+", 2);
		String verb = words[0];
		String modifier = null;
		String params = null;
		String seperator = null;
		if (words.length > 1) {
			String rest = words[1];
			int i = 0;
			while (i < rest.length() && rest.charAt(i) != '(' && !Character.isWhitespace(rest.charAt(i))) {
				i++;
			}
			modifier = rest.substring(0, i);
			if (i < rest.length()) {
				seperator = rest.substring(i, i + 1);
				params = rest.substring(i + 1).trim();
				if (seperator.equals("(") && params.endsWith(")")) {
					params = params.substring(0, params.length() - 1);
				}
				if (params.length() == 0) {
					params = null;
				}
			}
		}
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < DvUtils.plugins.size(); i++) {
				CommandPlugin cp = (CommandPlugin)DvUtils.plugins.elementAt(i);
				String[] syntax = cp.getSyntax();
				for (int j = 0; syntax != null && j < syntax.length; j++) {
					String[] f = syntax[j].split(",");
					boolean verbMatches = verb.equalsIgnoreCase(f[0]) || verb.equalsIgnoreCase(f[1]);
					boolean modifierMatches = (0 == pass)
						? (null != modifier && (modifier.equalsIgnoreCase(f[2]) || modifier.equalsIgnoreCase(f[3])))
						: f[2].equals("*");
					if (verbMatches && modifierMatches) {
						runCommand(cp, f, verb, modifier, params, seperator);
						return true;
					}
				}
			}
		}
		if (verb.equalsIgnoreCase("QUIT") || verb.equalsIgnoreCase("Q")) {
			return false;
		} else if (verb.equalsIgnoreCase("SET") && null != modifier && line.indexOf('=') > 0) {
			String setting = line.substring(verb.length()).trim();
			int i = setting.indexOf('=');
			setValue(setting.substring(0, i).trim(), setting.substring(i + 1).trim());
		} else if (verb.equalsIgnoreCase("HELP") || verb.equals("?")) {
			output(help(modifier));
		} else {
			output(" Unrecognised command: " + line + " (HELP lists the commands)");
		}
		return true;
	}

	private void runCommand(CommandPlugin cp, String[] f, String verb, String modifier, String params,
		String seperator)
	{
		if (f[5].equalsIgnoreCase("Y") && null == theDump) {
			output(" Unable to comply as no dump accessed yet");
			return;
		}
		if (f[6].equalsIgnoreCase("Y") && !heapTraversed()) {
			output(" Unable to comply until the heap has been traversed");
			return;
		}
		try {
			cp.setParamString(params);
			cp.setVerb(verb);
			cp.setVerbModifier(modifier);
			cp.setSeperator(seperator);
			cp.setEnhancers(null == params ? "" : params);
			cp.setMethod(cp.getClass().getMethod(f[4], null));
		} catch (NoSuchMethodException e) {
			output(" " + cp.pluginName() + " has no method " + f[4]);
			return;
		}
		cp.setAddReady(true);
		// a GUI handler may have replaced the response; the console's output needs its own
		cp.cpr = new CommandPluginResponse();
		cp.addObserverToResponse(this);
		cp.run();
	}

	/**
	 * @return true when the heap object index of DvObjectsCommands has been built
	 */
	static boolean heapTraversed()
	{
		return null != DvObjectsCommands.namesIndexFile;
	}

	/**
	 * SET name=value; OUTPUT=file sends the output to the file, OUTPUT= back to the console.
	 */
	void setValue(String name, String value)
	{
		DvUtils.setValue(name, value);
		if (name.equalsIgnoreCase("OUTPUT")) {
			if (System.out != original_output) {
				System.out.close();
			}
			if (value.length() == 0) {
				System.setOut(original_output);
				echoOn = false;
			} else {
				try {
					System.setOut(new PrintStream(new FileOutputStream(value), true));
					echoOn = true;
				} catch (IOException e) {
					System.setOut(original_output);
					output(" Unable to open " + value + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * @param verb null for the general help: the console's own commands, then each plug-in's
	 *        commands and its getGenericHelp() lines; else the commands of that verb
	 */
	Vector help(String verb)
	{
		Vector lines = new Vector();
		if (null == verb) {
			lines.add(fullVersion + " commands:");
			lines.add("  SET name=value      (OUTPUT=file redirects the output, OUTPUT= ends it)");
			lines.add("  HELP [verb]");
			lines.add("  QUIT");
		}
		for (int i = 0; i < DvUtils.plugins.size(); i++) {
			CommandPlugin cp = (CommandPlugin)DvUtils.plugins.elementAt(i);
			String[] syntax = cp.getSyntax();
			for (int j = 0; syntax != null && j < syntax.length; j++) {
				String[] f = syntax[j].split(",");
				if (null == verb || verb.equalsIgnoreCase(f[0]) || verb.equalsIgnoreCase(f[1])) {
					lines.add("  " + f[0] + "|" + f[1] + " " + (f[2].equals("*") ? "..." : f[2] + "|" + f[3]));
				}
			}
			if (null == verb) {
				try {
					Object generic = cp.getClass().getMethod("getGenericHelp", null).invoke(null, null);
					if (generic instanceof Vector) {
						lines.addAll((Vector)generic);
					}
				} catch (Exception e) {
					// no general help in this plug-in
				}
			}
		}
		return lines;
	}

	/**
	 * The output of the plug-ins' responses.
	 */
	public void update(Observable o, Object arg)
	{
		output(arg);
	}

	void output(Object o)
	{
		if (gui && o instanceof Vector) {
			Dumpviewer.savedConsoleOutput.addAll((Vector)o);
		} else if (gui) {
			Dumpviewer.savedConsoleOutput.add(o);
		} else if (o instanceof Vector) {
			System.out.print(DvUtils.convertResponse((Vector)o, true));
		} else {
			System.out.println(o);
		}
	}

	public static void main(String[] args) throws IOException
	{
		DvConsole console = new DvConsole(false);
		if (args.length > 0) {
			console.openDump(args[0]);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (null != (line = in.readLine()) && console.doCommand(line.trim())) {
		}
		System.out.flush();
	}
}
