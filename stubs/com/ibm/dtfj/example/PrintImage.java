package com.ibm.dtfj.example;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.java.JavaThread;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stand-in for a program that uses the image API (a host of the image provider): opens a dump
 * with ImageFactory and prints what the API offers, one item a line.
 * Usage: java com.ibm.dtfj.example.PrintImage &lt;dump&gt;
 */
public class PrintImage
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1) {
			System.err.println("Usage: java com.ibm.dtfj.example.PrintImage <dump>");
			System.exit(1);
		}
		Image image = new ImageFactory().getImage(new File(args[0]));
		System.out.println("image: " + image.getSystemType() + " " + image.getProcessorType() + ", "
			+ image.getProcessorCount() + " processors");
		for (Iterator a = image.getAddressSpaces(); a.hasNext();) {
			ImageAddressSpace space = (ImageAddressSpace)a.next();
			System.out.println("address space: " + count(space.getImageSections()) + " sections");
			for (Iterator p = space.getProcesses(); p.hasNext();) {
				Object o = p.next();
				if (o instanceof ImageProcess) {
					process((ImageProcess)o);
				} else {
					System.out.println(" process: " + o);
				}
			}
		}
	}

	static int count(Iterator i)
	{
		int n = 0;
		for (; i.hasNext(); i.next()) {
			n++;
		}
		return n;
	}

	static void process(ImageProcess process) throws Exception
	{
		System.out.println(" process " + process.getID() + ": " + process.getCommandLine());
		System.out.println("  signal: " + process.getSignalNumber() + " " + process.getSignalName().trim());
		System.out.println("  environment: " + new TreeMap(process.getEnvironment()));
		for (Iterator i = process.getLibraries(); i.hasNext();) {
			Object m = i.next();
			System.out.println("  module: " + (m instanceof ImageModule ? ((ImageModule)m).getName() : m));
		}
		for (Iterator i = process.getThreads(); i.hasNext();) {
			Object o = i.next();
			if (!(o instanceof ImageThread)) {
				System.out.println("  thread: " + o);
				continue;
			}
			ImageThread t = (ImageThread)o;
			StringBuffer line = new StringBuffer("  thread " + t.getID() + ":");
			for (Iterator r = t.getRegisters(); r.hasNext();) {
				ImageRegister reg = (ImageRegister)r.next();
				line.append(" " + reg.getName().trim() + "=0x" + Long.toHexString(reg.getValue().longValue()));
			}
			System.out.println(line);
			for (Iterator f = t.getStackFrames(); f.hasNext();) {
				Object frame = f.next();
				System.out.println("   frame: " + (frame instanceof ImageStackFrame ? ((ImageStackFrame)frame).getProcedureName() : frame));
			}
		}
		for (Iterator i = process.getRuntimes(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof JavaRuntime) {
				runtime((JavaRuntime)o);
			} else {
				System.out.println("  runtime: " + o);
			}
		}
	}

	static void runtime(JavaRuntime jvm) throws Exception
	{
		System.out.println("  java runtime: " + jvm.getVersion());
		for (Iterator h = jvm.getHeaps(); h.hasNext();) {
			JavaHeap heap = (JavaHeap)h.next();
			TreeMap counts = new TreeMap();
			for (Iterator i = heap.getObjects(); i.hasNext();) {
				Object o = i.next();
				String name = (o instanceof JavaObject) ? ((JavaObject)o).getJavaClass().getName() : "corrupt " + o;
				Integer n = (Integer)counts.get(name);
				counts.put(name, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			}
			System.out.println("   heap " + heap.getName() + ": " + counts);
		}
		for (Iterator l = jvm.getJavaClassLoaders(); l.hasNext();) {
			Object o = l.next();
			if (!(o instanceof JavaClassLoader)) {
				System.out.println("   class loader: " + o);
				continue;
			}
			JavaClassLoader loader = (JavaClassLoader)o;
			System.out.println("   class loader " + loader.getObject());
			for (Iterator c = loader.getDefinedClasses(); c.hasNext();) {
				Object oc = c.next();
				if (!(oc instanceof JavaClass)) {
					System.out.println("    class: " + oc);
					continue;
				}
				JavaClass cls = (JavaClass)oc;
				System.out.println("    class " + cls.getName());
				for (Iterator f = cls.getDeclaredFields(); f.hasNext();) {
					Object field = f.next();
					System.out.println("     field " + (field instanceof JavaField
						? ((JavaField)field).getName() + " " + ((JavaField)field).getSignature() : field));
				}
				for (Iterator m = cls.getDeclaredMethods(); m.hasNext();) {
					Object method = m.next();
					System.out.println("     method " + (method instanceof JavaMethod
						? ((JavaMethod)method).getName() + ((JavaMethod)method).getSignature() : method));
				}
			}
		}
		for (Iterator t = jvm.getThreads(); t.hasNext();) {
			Object o = t.next();
			if (!(o instanceof JavaThread)) {
				System.out.println("   java thread: " + o);
				continue;
			}
			JavaThread thread = (JavaThread)o;
			System.out.println("   java thread " + thread.getName() + " state " + thread.getState() + " priority "
				+ thread.getPriority());
			for (Iterator f = thread.getStackFrames(); f.hasNext();) {
				Object frame = f.next();
				System.out.println("    at " + (frame instanceof JavaStackFrame ? location(((JavaStackFrame)frame).getLocation()) : frame));
			}
		}
		for (Iterator m = jvm.getMonitors(); m.hasNext();) {
			Object o = m.next();
			if (!(o instanceof JavaMonitor)) {
				System.out.println("   monitor: " + o);
				continue;
			}
			JavaMonitor monitor = (JavaMonitor)o;
			JavaThread owner = monitor.getOwner();
			System.out.println("   monitor " + monitor.getName() + " owner " + (owner == null ? "none" : owner.getName())
				+ " entering " + names(monitor.getEnterWaiters()) + " waiting " + names(monitor.getNotifyWaiters()));
		}
	}

	static String location(JavaLocation l) throws Exception
	{
		try {
			return l.getMethod().getName() + " (" + l.getFilename() + ":" + l.getLineNumber() + ")";
		} catch (DataUnavailable e) {
			return l.getMethod().getName() + " (" + e.getMessage() + ")";
		}
	}

	static String names(Iterator threads) throws Exception
	{
		StringBuffer s = new StringBuffer("[");
		while (threads.hasNext()) {
			Object o = threads.next();
			s.append(o instanceof JavaThread ? ((JavaThread)o).getName() : o.toString());
			s.append(threads.hasNext() ? ", " : "");
		}
		return s.append("]").toString();
	}
}
