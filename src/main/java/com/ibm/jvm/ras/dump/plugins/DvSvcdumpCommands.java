/*
 * Runs svc subcommands against the console's current SVC dump, each as a public no-argument method
 * that the parser reaches through the fifth field of a commandsSupported entry. Most commands take
 * the same path: split the inherited paramString on commas if they need arguments, and check that
 * DvConsole.theDump is a Dump. Then they call setUpOutput, often raise a Dump flag around the
 * matching Dump call, append a footer and finish with returnControl. Messages gather in the static
 * theOutput vector and reach cpr.output only when returnControl or reset flushes and clears it.
 * Most exceptions from the dump walk are caught, traced and printed, so the command still reaches
 * its flush.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddressSpace;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.svcdump.AddressSpace;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Jvm;
import com.ibm.jvm.ras.svcdump.Tcb;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds only static fields of its own, so every instance shares the same output buffer and command
 * table, while paramString, cpr and forcedEnd come from CommandPlugin.
 */
public class DvSvcdumpCommands extends CommandPlugin {
	// ---------------------------------------------------------------------------
	// Class variables
	// ---------------------------------------------------------------------------

	private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvSvcdumpCommands";
	/**
	 * Line buffer for the command in progress; methods append to it, and returnControl or reset
	 * hands it to cpr.output and clears it. Because it is static, lines queued by one instance are
	 * flushed by whichever call flushes next.
	 */
	private static Vector theOutput = new Vector();

	private static boolean is64bit;
	private static boolean isBigEndian;

	// ---------------------------------------------------------------------------
	// Public methods
	// ---------------------------------------------------------------------------

	public String[] getSyntax() {
		// Returns the command table, whose comma-separated entries give the command and
		// subcommand, the long name, the short form used in the usage hints, and the method name.
		// For example "dis" reaches disassemble. Both "dump" and "sto" reach dumpstorage, both "r"
		// and "sta" reach stacks, and the "*" entry sends any other svc word to doSVCHelp.
		return commandsSupported;
	}

	public String[] guiPopupSyntax() {
		return null;
	}

	public String pluginName() {
		return "SVCDUMP commands Plugin";
	}

	/**
	 * Flushes whatever is buffered and empties the buffer, but unlike returnControl it leaves
	 * forcedEnd untouched.
	 */
	public void reset() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.reset");
		cpr.output(theOutput);
		theOutput.clear();
		DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.reset");
	}

	// ---------------------------------------------------------------------------
	// Static methods
	// ---------------------------------------------------------------------------

	// return the general help information, which is stored in the properties
	// file
	// return it as a vector so that the DvConsole can format it nicely
	public static Object getGenericHelp() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.getGenericHelp");
		// Collects every GeneralHelp value from DvSvcdumpCommands.properties; the vector is
		// returned to the caller and never added to theOutput.
		Vector oups = DvUtils.getMultiplePropertyValues("GeneralHelp", "DvSvcdumpCommands.properties");
		DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.getGenericHelp");
		return oups;
	}

	/**
	 * Decides by exception alone: a dump that is not a Dump fails the cast, and a null dump passes
	 * the cast but throws on isSvcdump. Both cases queue the message and return false. The boolean
	 * from isSvcdump is not consulted, so any Dump whose call completes passes.
	 */
	private boolean checkSvcdump(DvDump dump) {
		boolean retValue = true;

		try {
			Dump d = (Dump) dump;
			d.isSvcdump();
		} catch (Exception e) {
			theOutput.add("This is not a svcdump.  The commands in the DvSvcdumpCommands plugin can't be used");
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Two blank lines and a redirect hint; callers append it just before returnControl so the hint
	 * closes their output.
	 */
	private static void responseFooter() {
		theOutput.add("");
		theOutput.add("");
		theOutput.add("Some of the svcdump commands produce lots of output");
		theOutput.add("Hence it is recommended to redirect the output");
		theOutput.add("Hint: can use \"SET OUTPUT=x\" to redirect theoutput to file name x");
	}

	/**
	 * The default svc command. After the check it turns on argument printing and runs
	 * Dump.doStuff. That call has no try block, so an exception from it leaves this method before
	 * the footer and the flush.
	 */
	public void doStuff() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.doStuff");

		DvDump dump = DvConsole.theDump;
		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.doStuff");
			return;
		}
		setUpOutput(dump);

		Dump d = (Dump) dump;
		d.setPrintArgs(true);
		d.doStuff();

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.doStuff");
	}

	public void disassemble() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.disassemble");

		Vector arguments = new Vector();

		// chop the trace-paramString up into words and put these in a vector
		// for convenience
		if (null != paramString) {
			// StringTokenizer drops empty tokens, so "1000,,20" still gives two arguments and an
			// empty paramString gives none; each piece is trimmed of spaces.
			StringTokenizer in = new StringTokenizer(paramString, ",");
			while (in.hasMoreTokens()) {
				String str = in.nextToken();
				arguments.add(str.trim());
			}
		}

		// Exactly two arguments are required; any other count queues the usage text and flushes it
		// before the dump is even checked.
		if (2 != arguments.size()) {
			theOutput.add("This commands is expecting two parameters");
			theOutput.add("");
			theOutput.add("\"svc dis(addr,n)\"");
			theOutput.add("disassemble <n> instructions starting at <addr> (hex)");

			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.disassemble Needs two arguments");
			return;
		}

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.disassemble");
			return;
		}

		setUpOutput(dump);
		// The disassemble flag is on only for this call. It is cleared after the try, so a bad
		// argument or an exception from the Dump call does not leave it set.
		Dump.setDisassemble(true);
		try {
			int address;
			// Address is hex with an optional 0x or 0X prefix: "0x1A2B" becomes parseInt("1A2B",
			// 16) = 6699, and "1A2B" gives the same. parseInt keeps to the signed int range, so
			// 80000000 and above throw NumberFormatException. The catch traces that and skips the
			// Dump call.
			if (((String) arguments.elementAt(0)).startsWith("0x") || ((String) arguments.elementAt(0)).startsWith("0X")) {
				address = Integer.parseInt(((String) arguments.elementAt(0)).substring(2), 16);
			} else {
				address = Integer.parseInt((String) arguments.elementAt(0), 16);
			}

			Dump.setDisassembleAddress(address);
			// The count is decimal, unlike the address: "svc dis(1000,20)" sets address 0x1000
			// (4096) and length 20.
			Dump.setDisassembleLength(Integer.parseInt((String) arguments.elementAt(1)));

			Dump d = (Dump) dump;
			d.disassemble();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.disassemble");
			e.printStackTrace();
		}
		Dump.setDisassemble(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.disassemble");
	}

	public void dumpstorage() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpstorage");

		Vector arguments = new Vector();

		// This pointer to the equivalent jformat command is flushed at once, before the arguments
		// are checked, so it appears even when a usage message follows.
		theOutput.add("");
		theOutput.add("\"dis mem(addr,n)\" is a standard jformat command that does the same thing");
		theOutput.add("");

		cpr.output(theOutput);
		theOutput.clear();

		// chop the trace-paramString up into words and put these in a vector
		// for convenience
		if (null != paramString) {
			StringTokenizer in = new StringTokenizer(paramString, ",");
			while (in.hasMoreTokens()) {
				String str = in.nextToken();
				arguments.add(str.trim());
			}
		}

		if (2 != arguments.size()) {
			theOutput.add("This commands is expecting two parameters");
			theOutput.add("");
			theOutput.add("\"svc sto(addr,n)\"");
			theOutput.add("dump <n> words of storage starting at <addr> (hex)");

			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpstorage Needs two arguments");
			return;
		}

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpstorage");
			return;
		}

		setUpOutput(dump);
		// Same parse as disassemble, hex address with optional prefix and decimal word count; the
		// dumpstorage flag brackets only the Dump call and is dropped after the try.
		Dump.setDumpstorage(true);
		try {
			int address;
			if (((String) arguments.elementAt(0)).startsWith("0x") || ((String) arguments.elementAt(0)).startsWith("0X")) {
				address = Integer.parseInt(((String) arguments.elementAt(0)).substring(2), 16);
			} else {
				address = Integer.parseInt((String) arguments.elementAt(0), 16);
			}

			Dump.setDumpstorageAddress(address);
			Dump.setDumpstorageLength(Integer.parseInt((String) arguments.elementAt(1)));

			Dump d = (Dump) dump;
			d.dumpstorage();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpstorage");
			e.printStackTrace();
		}
		Dump.setDumpstorage(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.dumpstorage");
	}

	public void dumpnative() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpnative");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpnative");
			return;
		}

		// Any failure here is traced and its stack printed, and the footer is still printed.
		try {
			// Here setUpOutput sits inside the try, so a failure there is traced as well rather
			// than leaving the method.
			setUpOutput(dump);
			Dump d = (Dump) dump;
			d.dumpnative();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpnative");
			e.printStackTrace();
		}
		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpnative");
	}

	public void dumpclasses() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpclasses");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpclasses");
			return;
		}

		setUpOutput(dump);
		// The dumpclasses flag is raised for the one call and lowered after the try whether or not
		// it threw.
		Dump.setDumpclasses(true);

		try {
			Dump d = (Dump) dump;
			d.dumpclasses();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpclasses");
			e.printStackTrace();
		}
		Dump.setDumpclasses(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpclasses");
	}

	public void dumpclass() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpclass");

		Vector arguments = new Vector();

		// chop the trace-paramString up into words and put these in a vector
		// for convenience
		if (null != paramString) {
			StringTokenizer in = new StringTokenizer(paramString, ",");
			while (in.hasMoreTokens()) {
				String str = in.nextToken();
				arguments.add(str.trim());
			}
		}

		// Takes exactly one argument, the class address in hex with optional 0x prefix; any other
		// count gets the usage text and an early flush.
		if (1 != arguments.size()) {
			theOutput.add("This commands is expecting a parameter");
			theOutput.add("");
			theOutput.add("\"svc class(addr)\"");
			theOutput.add("dump the class at <addr>");

			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpstorage Needs two arguments");
			return;
		}

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpstorage");
			return;
		}

		setUpOutput(dump);
		try {
			int address;
			if (((String) arguments.elementAt(0)).startsWith("0x") || ((String) arguments.elementAt(0)).startsWith("0X")) {
				address = Integer.parseInt(((String) arguments.elementAt(0)).substring(2), 16);
			} else {
				address = Integer.parseInt((String) arguments.elementAt(0), 16);
			}

			// The parsed address goes both to the static setDumpclass and to dumpclass itself;
			// unlike the boolean flags elsewhere, nothing is reset afterwards.
			Dump.setDumpclass(address);
			Dump d = (Dump) dump;
			d.dumpclass(address);
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpclass");
			e.printStackTrace();
		}

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.dumpclass");
	}

	public void dumpproperties() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpproperties");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpproperties");
			return;
		}

		try {
			// As in dumpnative, the setup call is inside the try together with the Dump call.
			setUpOutput(dump);
			Dump d = (Dump) dump;
			d.dumpproperties();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpproperties");
			e.printStackTrace();
		}
		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.dumpproperties");
	}

	public void dumpmdata() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpmdata");

		Vector arguments = new Vector();

		// chop the trace-paramString up into words and put these in a vector
		// for convenience
		if (null != paramString) {
			StringTokenizer in = new StringTokenizer(paramString, ",");
			while (in.hasMoreTokens()) {
				String str = in.nextToken();
				arguments.add(str.trim());
			}
		}

		// One hex address is required; the usage text here gives only the command form, with no
		// description line.
		if (1 != arguments.size()) {
			theOutput.add("This commands is expecting a parameter");
			theOutput.add("");
			theOutput.add("\"svc mdata(addr)\"");
			theOutput.add("");

			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpmdata Needs one argument");
			return;
		}

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpmdata");
			return;
		}

		setUpOutput(dump);
		// The mdata flag is set before parsing and cleared after the try, so it is off again even
		// when the address fails to parse.
		Dump.setDumpmdata(true);
		try {
			int address;
			if (((String) arguments.elementAt(0)).startsWith("0x") || ((String) arguments.elementAt(0)).startsWith("0X")) {
				address = Integer.parseInt(((String) arguments.elementAt(0)).substring(2), 16);
			} else {
				address = Integer.parseInt((String) arguments.elementAt(0), 16);
			}

			Dump d = (Dump) dump;
			d.dumpmdata(address);
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpmdata");
			e.printStackTrace();
		}

		Dump.setDumpmdata(false);
		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.dumpmdata");
	}

	public void systrace() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.systrace");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.systrace");
			return;
		}

		setUpOutput(dump);
		// Set only for the Dump.systrace call and cleared after the try, whether or not it threw.
		Dump.setSystrace(true);

		try {
			Dump d = (Dump) dump;
			d.systrace();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.systrace");
			e.printStackTrace();
		}
		Dump.setSystrace(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.systrace");
	}

	public void cache() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.cache");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.cache");
			return;
		}

		setUpOutput(dump);
		try {
			Dump d = (Dump) dump;
			// Walks every address space and every TCB in it; spaces whose tcbs() is null or empty
			// are skipped with no output at all.
			AddressSpace[] spaces = d.getSpaces();

			int unknownCount = 0;

			// go through each of the address spaces in this dump
			for (int i = 0; i < spaces.length; i++) {

				AddressSpace space = spaces[i];

				DvUtils.writetoTrace("processing asid " + space.hexId());

				Tcb[] tcbs = space.tcbs();

				if (null == tcbs || 0 == tcbs.length) {
					continue;
				} else {
					for (int j = 0; j < tcbs.length; j++) {
						Tcb tcb = tcbs[j];

						// Known TCBs print their allocation cache only when tid is non-zero, yet
						// each known TCB still gets a blank separator. Unknown TCBs get one line
						// naming their hex id and caa instead.
						if (tcb.isKnownType()) {
							if (tcb.tid() != 0) {
								tcb.printAllocCache();
							}
							theOutput.add("");
						} else {
							theOutput.add("TCB of unknown type " + tcb.hexId() + " caa " + Dump.hex(tcb.caa()));
							unknownCount += 1;
						}
					}
					// One more blank line closes each address space that had TCBs.
					theOutput.add("");
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole walk, not just the current TCB, and the footer still
			// follows.
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.cache");
			e.printStackTrace();
		}
		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.cache");
	}

	public void exception() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.exception");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.exception");
			return;
		}

		setUpOutput(dump);
		try {
			Dump d = (Dump) dump;
			AddressSpace[] spaces = d.getSpaces();

			int unknownCount = 0;

			// go through each of the address spaces in this dump
			for (int i = 0; i < spaces.length; i++) {

				AddressSpace space = spaces[i];

				DvUtils.writetoTrace("processing asid " + space.hexId());

				Tcb[] tcbs = space.tcbs();

				if (null == tcbs || 0 == tcbs.length) {
					continue;
				} else {
					for (int j = 0; j < tcbs.length; j++) {
						Tcb tcb = tcbs[j];

						// Same walk as cache, except that every known TCB prints its exception
						// data with no tid filter.
						if (tcb.isKnownType()) {
							tcb.printException();
							theOutput.add("");
						} else {
							theOutput.add("TCB of unknown type " + tcb.hexId() + " caa " + Dump.hex(tcb.caa()));
							unknownCount += 1;
						}
					}
					theOutput.add("");
				}
			}
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.exception");
			e.printStackTrace();
		}
		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.exception");
	}

	public void heap() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.heap");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.heap");
			return;
		}

		setUpOutput(dump);
		Dump d = (Dump) dump;
		// As in cache and exception, this loop is inside an outer try, so a failure in
		// getSpaces or tcbs still reaches the footer.
		try {
		AddressSpace[] spaces = d.getSpaces();

		// go through each of the address spaces in this dump
		for (int i = 0; i < spaces.length; i++) {

			AddressSpace space = spaces[i];

			DvUtils.writetoTrace("processing asid " + space.hexId());

			Tcb[] tcbs = space.tcbs();

			// Spaces with no TCBs are skipped before heap analysis, so their JVMs are never
			// analysed; otherwise the TCB count is reported first, e.g. "found 12 TCBs in asid
			// 0x...".
			if (null == tcbs || 0 == tcbs.length) {
				continue;
			} else {
				theOutput.add("found " + tcbs.length + " TCBs in asid 0x" + space.hexId());
				theOutput.add("");
			}

			int jvmCount = 0;
			int heapCount = 0;
			int unknownCount = 0;
			int badCount = 0;

			// Each analyzeHeap has its own try, so one failing JVM adds a "bad heap" line and the
			// loop goes on to the next. A failure in jvms() itself falls into the empty outer
			// catch and adds no message.
			try {
				Dump.setAnalyzeHeap(true);
				Jvm[] jvms = space.jvms();

				if (null != jvms) {
					for (int k = 0; k < jvms.length; k++) {
						Jvm jvm = jvms[k];
						try {
							jvm.analyzeHeap();
						} catch (Exception e) {
							theOutput.add("bad heap in asid " + space.hexId());
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
			}
			// Cleared once per address space after the inner try, so the flag is off before the
			// next space raises it again or the footer is written.
			Dump.setAnalyzeHeap(false);
		}
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.heap");
			e.printStackTrace();
		}
		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.heap");
	}

	public void stacks() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.stacks");

		Vector arguments = new Vector();

		// chop the trace-paramString up into words and put these in a vector
		// for convenience
		if (null != paramString) {
			StringTokenizer in = new StringTokenizer(paramString, ",");
			while (in.hasMoreTokens()) {
				String str = in.nextToken();
				arguments.add(str.trim());
			}
		}

		// The argument count is not checked here: no argument means no register, and anything
		// after the first argument is ignored.
		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.stacks");

			return;
		}

		setUpOutput(dump);

		try {
			// Serves both "svc sta" and "svc r(n)". With no argument, setReg(-1) records that no
			// register is chosen; with one argument, the value is read as decimal.
			if (0 == arguments.size()) {
				Dump.setReg(-1); // no register selected
				theOutput.add("Hint: can use \"svc r(n)\" to show register n in stack");
			} else {
				int argValue = Integer.parseInt((String) arguments.elementAt(0));
				// 16 and above are refused with a message, and the method returns from inside the
				// try with no stacks printed and no footer.
				if (16 <= argValue) {
					theOutput.add("\"svc r(n)\" to show register n in stack");
					theOutput.add("");
					theOutput.add("You can only look at the registers between 0 and 15 inclusive");

					returnControl();
					DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.stacks");
					return;
				} else {
					Dump.setReg(argValue);
					theOutput.add("Now when you look at stace trace you get register " + Integer.parseInt((String) arguments.elementAt(0)) + " included");
				}
			}
		} catch (Exception e) {
			// A non-numeric argument throws NumberFormatException in parseInt. It is traced here,
			// setReg is skipped, and the stacks below are printed all the same.
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.stacks");
			e.printStackTrace();
		}

		// print the stack-trace
		Dump tmpDump = (Dump) dump;
		// Printing runs outside any try, so an exception from printStacks leaves before the footer
		// and the flush.
		tmpDump.setPrintArgs(true);
		tmpDump.printStacks();

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.stacks");
	}

	public void dumpapars() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpapars");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpapars");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setDumpapars(true);

		// The apars flag is set before the try and cleared after it, so it is off again even when
		// dumpapars throws.
		try {
			((Dump) dump).dumpapars();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpapars");
			e.printStackTrace();
		}

		((Dump) dump).setDumpapars(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpapars");
	}

	public void verbosegc() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.verbosegc");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.verbosegc");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setDumpverbosegc(true);

		// Same bracket as dumpapars, using the verbose GC flag around dumpverbosegc.
		try {
			((Dump) dump).dumpverbosegc();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.verbosegc");
			e.printStackTrace();
		}

		((Dump) dump).setDumpverbosegc(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.verbosegc");
	}

	public void verifyheap() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.verifyheap");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.verifyheap");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setVerifyheap(true);
		((Dump) dump).setDefaultJvm(0);

		// JVM index 0 is selected before the call, as in verifysubpools, printdosed, printroots,
		// fullversion and dumpobject; the verifyheap flag is cleared after the try.
		try {
			((Dump) dump).verifyheap();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.verifyheap");
			e.printStackTrace();
		}

		((Dump) dump).setVerifyheap(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.verifyheap");
	}

	public void verifysubpools() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.verifysubpools");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.verifysubpools");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setVerifysubpools(true);
		((Dump) dump).setDefaultJvm(0);

		// Flag on, JVM index 0, call, flag off after the try, the same order as verifyheap.
		try {
			((Dump) dump).verifysubpools();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.verifysubpools");
			e.printStackTrace();
		}

		((Dump) dump).setVerifysubpools(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.verifysubpools");
	}

	public void printdosed() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.printdosed");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.printdosed");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setPrintdosed(true);
		((Dump) dump).setDefaultJvm(0);

		// Same order again: printdosed flag on and JVM index 0 before the call, flag off after the
		// try.
		try {
			((Dump) dump).printdosed();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.printdosed");
			e.printStackTrace();
		}

		((Dump) dump).setPrintdosed(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.printdosed");
	}

	public void printroots() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.printroots");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.printroots");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setPrintroots(true);
		((Dump) dump).setDefaultJvm(0);

		// The printroots flag is cleared after the try even when printroots throws.
		try {
			((Dump) dump).printroots();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.printroots");
			e.printStackTrace();
		}

		((Dump) dump).setPrintroots(false);

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.printroots");
	}

	public void fullversion() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.fullversion");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.fullversion");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setPrintversion(true);
		((Dump) dump).setDefaultJvm(0);

		try {
			((Dump) dump).printversion();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.fullversion");
			e.printStackTrace();
		}

		((Dump) dump).setPrintversion(false);

		// No footer is added here, so the flushed output ends with the version lines themselves;
		// title and time do the same.
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.fullversion");
	}

	public void title() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.title");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.title");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setPrinttitle(true);

		try {
			((Dump) dump).printtitle();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.title");
			e.printStackTrace();
		}

		((Dump) dump).setPrinttitle(false);

		// Flushes right after the title lines, without the redirect footer.
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.title");
	}

	public void time() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.time");

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.time");
			return;
		}

		setUpOutput(dump);

		((Dump) dump).setPrinttime(true);

		try {
			((Dump) dump).printtime();
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.time");
			e.printStackTrace();
		}

		((Dump) dump).setPrinttime(false);

		// Flushes right after the time lines, without the redirect footer.
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.time");
	}

	public void dumpobject() {
		DvUtils.writetoTrace("Entry:DvSvcdumpCommands.dumpobject");

		Vector arguments = new Vector();

		// chop the trace-paramString up into words and put these in a vector
		// for convenience
		if (null != paramString) {
			StringTokenizer in = new StringTokenizer(paramString, ",");
			while (in.hasMoreTokens()) {
				String str = in.nextToken();
				arguments.add(str.trim());
			}
		}

		// Needs one hex address with optional 0x prefix; "svc object(0x1A2B)" passes 6699 to
		// dumpobject.
		if (1 != arguments.size()) {
			theOutput.add("This commands is expecting one parameters");
			theOutput.add("");
			theOutput.add("\"svc object(addr)\"");
			theOutput.add("display object starting at <addr> (hex)");
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvSvcdumpCommands.dumpobject Needs one arguments");
			return;
		}

		DvDump dump = DvConsole.theDump;

		if (!checkSvcdump(dump)) {
			returnControl();
			DvUtils.writetoTrace("Exit:2 DvSvcdumpCommands.dumpobject");
			return;
		}

		setUpOutput(dump);
		// JVM index 0 is chosen only after the address parses, so a bad address skips both the
		// selection and the dump.
		try {
			int address;
			if (((String) arguments.elementAt(0)).startsWith("0x") || ((String) arguments.elementAt(0)).startsWith("0X")) {
				address = Integer.parseInt(((String) arguments.elementAt(0)).substring(2), 16);
			} else {
				address = Integer.parseInt((String) arguments.elementAt(0), 16);
			}

			((Dump) dump).setDefaultJvm(0);
			((Dump) dump).dumpobject(address);
		} catch (Exception e) {
			DvUtils.writetoTrace("Exception: DvSvcdumpCommands.dumpobject");
			e.printStackTrace();
		}

		responseFooter();
		returnControl();
		DvUtils.writetoTrace("Exit:3 DvSvcdumpCommands.dumpobject");
	}

	/**
	 * Calls setFromJFormat(true) on the dump. Each command except doSVCHelp does this only after
	 * checkSvcdump passes, so the cast here never sees a non-Dump.
	 */
	private void setUpOutput(DvDump dump) {
		((Dump) dump).setFromJFormat(true);
	}

	/**
	 * Closes the normal exits of each command except doSVCHelp: hands the buffer to cpr.output,
	 * empties it so the next command starts clean, and sets the inherited forcedEnd flag.
	 */
	private void returnControl() {
		cpr.output(theOutput);
		theOutput.clear();
		forcedEnd = true;
	}

	public void doSVCHelp() {
		// Reached by "help svc" and by any svc word not in the table. The SVCHelp values go
		// straight to cpr.output, bypassing theOutput, so anything already buffered waits for the
		// next flush.
		Vector reply = DvUtils.getMultiplePropertyValues("SVCHelp", "DvSvcdumpCommands.properties");
		cpr.output(reply);
		forcedEnd = true;
	}

	private static DvAddressSpace as;

	// predefined list of all the data that we need to pass to the
	// parser for each command
	private static String commandsSupported[] = { "SVCDUMP,SVC,default,def,doStuff,Y,N", "SVCDUMP,SVC,disassemble,dis,disassemble,Y,N", "SVCDUMP,SVC,dump,dump,dumpstorage,Y,N", "SVCDUMP,SVC,dumpstorage,sto,dumpstorage,Y,N", "SVCDUMP,SVC,dumpnative,nat,dumpnative,Y,N", "SVCDUMP,SVC,dumpclasses,classes,dumpclasses,Y,N", "SVCDUMP,SVC,dumpclass,class,dumpclass,Y,N", "SVCDUMP,SVC,dumpproperties,prop,dumpproperties,Y,N", "SVCDUMP,SVC,dumpmdata,mdata,dumpmdata,Y,N", "SVCDUMP,SVC,systrace,sys,systrace,Y,N", "SVCDUMP,SVC,cache,cac,cache,Y,N", "SVCDUMP,SVC,exception,exc,exception,Y,N", "SVCDUMP,SVC,heap,hea,heap,Y,N", "SVCDUMP,SVC,registers,r,stacks,Y,N", "SVCDUMP,SVC,stacks,sta,stacks,Y,N", "SVCDUMP,SVC,dumpapars,apars,dumpapars,Y,N", "SVCDUMP,SVC,dumpobject,object,dumpobject,Y,N", "SVCDUMP,SVC,verbosegc,gc,verbosegc,Y,N", "SVCDUMP,SVC,verifyheap,vh,verifyheap,Y,N", "SVCDUMP,SVC,verifysubpools,vsp,verifysubpools,Y,N", "SVCDUMP,SVC,printdosed,pdosed,printdosed,Y,N", "SVCDUMP,SVC,printroots,proots,printroots,Y,N", "SVCDUMP,SVC,fullversion,fver,fullversion,Y,N", "SVCDUMP,SVC,title,title,title,Y,N", "SVCDUMP,SVC,time,time,time,Y,N",
			// The Help commands
			"Help,h,svc,svc,doSVCHelp,N,N", "SVCDUMP,SVC,*,*,doSVCHelp,N,N" };

}
