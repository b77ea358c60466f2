package com.ibm.jvm.ras.sample;

import com.ibm.jvm.ras.dump.format.DvJavaFrame;
import com.ibm.jvm.ras.dump.format.DvModule;
import com.ibm.jvm.ras.dump.format.DvNativeFrame;
import com.ibm.jvm.ras.dump.format.DvRegister;
import com.ibm.jvm.ras.dump.sdff.DvFileReader;
import com.ibm.jvm.ras.dump.sdff.SDFFEnvData;
import com.ibm.jvm.ras.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.ras.dump.sdff.SDFFMemoryMap;
import com.ibm.jvm.ras.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.ras.dump.sdff.SDFFRegister;
import com.ibm.jvm.ras.dump.sdff.SDFFThread;
import com.ibm.jvm.ras.dump.sdff.Sdff;
import com.ibm.jvm.ras.dump.sdff.SdffConstants;
import com.ibm.jvm.ras.dump.sdff.SdffStd;
import com.ibm.jvm.ras.dump.sdff.Segment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the tool that makes SDFF dumps of a crashed JVM: writes the sample process as a
 * flat SDFF file (HEAD, RAS, PRTH, MMAP, MEM), the layout SDFFDump reads.
 * Usage: java com.ibm.jvm.ras.sample.SampleSdff [-jvm] &lt;file&gt; (-jvm: with the JVM inside, SampleProcess(true))
 */
public class SampleSdff
{
	public static void main(String[] args) throws IOException
	{
		boolean jvm = args.length == 2 && args[0].equals("-jvm");
		if (args.length != (jvm ? 2 : 1)) {
			System.err.println("Usage: java com.ibm.jvm.ras.sample.SampleSdff [-jvm] <file>");
			System.exit(1);
		}
		write(new SampleProcess(jvm), args[args.length - 1]);
		System.out.println("Wrote " + args[args.length - 1]);
	}

	public static void write(SampleProcess p, String fileName) throws IOException
	{
		// the process memory as a core file, one segment after the other
		File core = File.createTempFile("sample", ".core");
		SDFFMemoryMap map = new SDFFMemoryMap();
		FileOutputStream out = new FileOutputStream(core);
		long coreOffset = 0;
		for (int i = 0; i < p.regions.size(); i++) {
			SampleProcess.Region r = (SampleProcess.Region)p.regions.elementAt(i);
			int size = r.bytes.capacity();
			map.segments.add(new Segment(0, r.start, size, coreOffset,
				(r.module == null) ? DvModule.MODULE_IS_UNDETERMINED : DvModule.MODULE_IS_TEXT, r.module));
			out.write(r.bytes.array());
			coreOffset += size;
		}
		out.close();

		Sdff o = new Sdff(fileName);
		new SdffStd(SdffConstants.SEGMENT_SdffHead, SdffConstants.VERSION1_0_0).printSdff(o);
		o.writeInt(p.system);
		o.writeInt((p.pointerSize == 8 ? 2 : 1) | (p.order == java.nio.ByteOrder.LITTLE_ENDIAN ? 8 : 4));
		o.writeInt(0); // subsystem
		o.writeInt(1); // processor: Intel
		o.writeInt(0); // processor subtype
		o.writeInt(1); // number of processors
		o.writeInt(0); // current processor
		o.writeInt(0); // current address space
		o.writeLong(0L); // provider
		o.printLength(0);

		long offset = o.getFilePointer();
		new SdffStd(SdffConstants.SEGMENT_SdffRas, SdffConstants.VERSION1_0_0).printSdff(o);
		o.writeLong(p.jvmRas);
		o.writeLong(p.typedefs);
		o.writeLong(p.typedefsZip.length);
		o.printLength(offset);

		offset = o.getFilePointer();
		new SdffStd(SdffConstants.SEGMENT_Sdffprth, SdffConstants.VERSION1_0_0).printSdff(o);
		o.writeLong(1); // address spaces
		long asOffset = o.getFilePointer();
		o.writeLong(0L);
		o.write(SdffConstants.SEGMENT_Eye_SdffAs.getBytes());
		o.writeLong(0); // id
		o.writeLong(1); // processes
		writeProcess(p, o, map);
		o.printLength(asOffset);
		o.printLength(offset);

		map.printSdff(o);
		DvFileReader reader = new DvFileReader(core.getPath());
		map.printMemory(o, reader);
		reader.core.close();
		o.close();
		core.delete();
	}

	/**
	 * The PROCESS record as SDFFProcess.printSdff writes it, with the current thread.
	 */
	static void writeProcess(SampleProcess p, Sdff o, SDFFMemoryMap map) throws IOException
	{
		long offset = o.getFilePointer();
		o.writeLong(0L);
		o.write(SdffConstants.SEGMENT_Eye_SdffProc.getBytes());
		o.writeLong(p.pid);
		o.writeLong(p.threads.size());
		o.writeLong(p.currentThread);
		o.writeLong(p.signal);
		o.writeBytes(p.signalName, 8);
		o.writeBytes(p.commandLine, 256);
		o.writeLong(-1L);

		long offset2 = o.getFilePointer();
		new SDFFEnvData(p.environment).printSdff(o);
		map.printLoaded(o);
		o.printLength(offset2);

		for (int i = 0; i < p.threads.size(); i++) {
			SampleProcess.SampleThread t = (SampleProcess.SampleThread)p.threads.elementAt(i);
			DvRegister[] regs = new DvRegister[t.registerNames.length];
			for (int j = 0; j < regs.length; j++) {
				regs[j] = new SDFFRegister(t.registerNames[j], t.registerValues[j]);
			}
			DvJavaFrame[] jframes = new DvJavaFrame[t.javaFrames.length];
			for (int j = 0; j < jframes.length; j++) {
				jframes[j] = new DvJavaFrame();
				jframes[j].setPc(t.pc + 0x10 * j);
				jframes[j].setSp(t.sp + 0x40 * j);
				jframes[j].setFrameType(1);
				jframes[j].setName(t.javaFrames[j].getBytes());
			}
			DvNativeFrame[] nframes = new DvNativeFrame[t.nativeFrames.length];
			for (int j = 0; j < nframes.length; j++) {
				nframes[j] = new DvNativeFrame();
				nframes[j].setPc(t.pc + 0x10 * j);
				nframes[j].setSp(t.sp + 0x40 * j);
				nframes[j].setFrameType(3);
				nframes[j].setName(t.nativeFrames[j].getBytes());
			}
			new SDFFThread(t.id, 0, t.sp, t.pc, t.ee, regs, new SDFFJavaStack(jframes), new SDFFNativeStack(nframes))
				.printSdff(o);
		}
		o.writeLong(-1L);
		o.printLength(offset);
	}
}
