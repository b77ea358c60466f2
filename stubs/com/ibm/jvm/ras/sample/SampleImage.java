package com.ibm.jvm.ras.sample;

import java.io.IOException;
import java.util.Vector;

/**
 * Stand-in for what a JVM leaves in its process for the image provider, added to the sample
 * process: the C environment (environ, reached from the RAS anchor at jvmRas+24+3 words).
 * Usage: java com.ibm.jvm.ras.sample.SampleImage [-jvm] &lt;file.sdff&gt;
 */
public class SampleImage
{
	/** where the RAS anchor goes when the process has no JVM, and the environment strings */
	public static final long RAS = SampleProcess.DATA + 0x800, ENVIRON = SampleProcess.DATA + 0x900;

	public static void main(String[] args) throws IOException
	{
		boolean jvm = args.length == 2 && args[0].equals("-jvm");
		if (args.length != (jvm ? 2 : 1)) {
			System.err.println("Usage: java com.ibm.jvm.ras.sample.SampleImage [-jvm] <file.sdff>");
			System.exit(1);
		}
		SampleSdff.write(process(jvm), args[args.length - 1]);
		System.out.println("Wrote " + args[args.length - 1]);
	}

	public static SampleProcess process(boolean jvm) throws IOException
	{
		SampleProcess p = new SampleProcess(jvm);
		if (p.jvmRas == 0) {
			p.jvmRas = RAS;
		}
		environment(p);
		return p;
	}

	/** environ: a null-terminated array of "NAME=VALUE" strings, the command line among them */
	static void environment(SampleProcess p)
	{
		Vector vars = new Vector();
		for (int i = 0; i < p.environment.length; i++) {
			vars.add(p.environment[i]);
		}
		vars.add("IBM_JAVA_COMMAND_LINE=" + p.commandLine);
		long strings = ENVIRON + 8 * (vars.size() + 1);
		p.at(p.jvmRas + 24 + 3 * p.pointerSize).putLong(ENVIRON);
		for (int i = 0; i < vars.size(); i++) {
			p.at(ENVIRON + 8 * i).putLong(strings);
			p.at(strings).put((vars.elementAt(i) + "\0").getBytes());
			strings += ((String)vars.elementAt(i)).length() + 1;
		}
		p.at(ENVIRON + 8 * vars.size()).putLong(0);
	}
}
