package com.ibm.jvm.ras.sample;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Stand-in for an SVC dump of the sample JVM as the image provider reads it: the SVC sample
 * (SampleSvcdump) with, in place of its JVM, the control blocks of SampleImage laid out 31-bit
 * big-endian with the z/OS monitor fields, and its C types (its jvm_ras_t at the dump's JVMRAS).
 * TCB 0x10000 runs main, TCB 0x10400 runs Thread-1.
 * Usage: java com.ibm.jvm.ras.sample.SampleSvcImage &lt;file&gt;
 */
public class SampleSvcImage extends SampleSvcdump
{
	/** the second TCB's chain to its execenv (see SampleSvcdump.threads) */
	static final int STCB2 = 0x10c00;

	public static void main(String[] args) throws IOException
	{
		if (args.length != 1) {
			System.err.println("Usage: java com.ibm.jvm.ras.sample.SampleSvcImage <file>");
			System.exit(1);
		}
		SampleSvcImage s = new SampleSvcImage();
		s.loader = true;
		s.write(args[0]);
		System.out.println("Wrote " + args[0]);
	}

	void trace(int asid) throws IOException
	{
		super.trace(asid);
		SampleProcess p = new SampleProcess();
		Types32 t = new Types32();
		p.types = t;
		p.order = ByteOrder.BIG_ENDIAN;
		p.pointerSize = 4;
		p.regions.clear();
		p.region(SampleProcess.DATA, 0x1000, null).bytes.put(0x200, "J2RE 1.4.2 IBM sample\0".getBytes());
		p.region(SampleProcess.DATA + 0x1000, 0x1000, null);
		p.jvmRas = JVMRAS;
		p.region(JVMRAS, 8, null);
		new SampleImage(p, true).jvm();
		for (int i = 0; i < p.regions.size(); i++) {
			SampleProcess.Region r = (SampleProcess.Region)p.regions.elementAt(i);
			bytes((int)r.start, r.bytes.array());
		}
		types = t;
		word(STCB + 0x200 + 52, (int)SampleImage.EE1);
		word(TCB2 + 312, STCB2);
		word(STCB2 + 216, STCB2 + 0x100);
		word(STCB2 + 0x100 + 188, STCB2 + 0x200);
		word(STCB2 + 0x200 + 52, (int)SampleImage.EE2);
	}
}
