/*
 * Tests the image factory and its tools end to end over generated sample dumps. Each test builds a
 * sample process with SampleImage, may patch bytes in its memory through p.at(...), writes it to a
 * file in the temporary directory, then opens that file through ImageFactory or runs a tool's main
 * and checks the result. The helper out captures what a tool prints, sdff writes the process as an
 * SDFF file, and heapObjects walks down to the object iterator of one heap. A patch must come
 * before the sdff call that should see it, because each call writes the process as it is at that
 * moment.
 */
package com.ibm.dtfj.image.sov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dtfj.example.PrintImage;
import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.data.StructuredObjectDescriptor;
import com.ibm.dtfj.sov.imp.ImageEffigy;
import com.ibm.dtfj.sov.nativeXML.Generator;
import com.ibm.dtfj.sov.sdffReader.SDFFAddressSpace;
import com.ibm.dtfj.sov.sdffReader.SdffArchive;
import com.ibm.jvm.ras.sample.SampleImage;
import com.ibm.jvm.ras.sample.SampleProcess;
import com.ibm.jvm.ras.sample.SampleSdff;
import com.ibm.jvm.ras.sample.SampleSvcImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFactoryTest
{
	/**
	 * JUnit injects a fresh directory for each test, and every file written through dir goes
	 * there.
	 */
	@TempDir
	File dir;

	/**
	 * Like Runnable, but run may throw checked exceptions, so a tool's main can be passed as a
	 * lambda.
	 */
	interface Job
	{
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an autoflushing in-memory stream, runs the job and returns everything
	 * it printed. The finally puts the old stream back even when the job fails, so later tests
	 * still print to the console. Checked exceptions are rethrown wrapped in RuntimeException.
	 */
	static String out(Job r)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	/**
	 * Writes the process in its current state under name in the temporary directory and returns
	 * the path. A test can patch the process and call this again under another name for a second
	 * file.
	 */
	String sdff(SampleProcess p, String name) throws IOException
	{
		String path = new File(dir, name).getPath();
		SampleSdff.write(p, path);
		return path;
	}

	@Test
	void exampleOnSampleSdff() throws Exception
	{
		String path = sdff(SampleImage.process(true), "jvm.sdff");
		String s = out(() -> PrintImage.main(new String[] { path }));
		String[] lines = { "image: Linux Intel processor, 1 processors", " process 4711: java -Xmx64m Sample",
			"  signal: 11 SIGSEGV", "  environment: {IBM_JAVA_COMMAND_LINE=java -Xmx64m Sample, JAVA_HOME=/opt/java, PATH=/usr/bin:/bin}",
			"  module: libjvm.so", "  thread 3e9: RIP=0x40000123 RSP=0x7ff00800 RBP=0x7ff00840", "   frame: JVM_Invoke",
			"  java runtime: J2RE 1.4.2 IBM sample", "   heap System Heap: {java/lang/Object=1}",
			"   heap Middleware Heap: {Sample=2, [C=1, [Ljava/lang/Object;=1, java/lang/Object=1, java/lang/String=1}",
			"    class Sample", "     field total J", "     method main([Ljava/lang/String;)V",
			"   java thread Thread-1 state 5 priority 6", "    at pseudo frame (Sample.java:20)",
			"   monitor Sample lock owner Thread-1 entering [] waiting [main]",
			"   monitor java/lang/Object@0x610000e0 owner main entering [Thread-1] waiting []" };
		// Each expected line must be followed by a newline in the output, so a string that is only
		// the front of a longer printed line fails. Order is not checked, only presence.
		for (int i = 0; i < lines.length; i++) {
			assertTrue(s.contains(lines[i] + "\n"), lines[i] + " in\n" + s);
		}
	}

	@Test
	void exampleOnSampleSvcdump() throws Exception
	{
		String path = new File(dir, "svc.dmp").getPath();
		// The sample svcdump is written to path; what SampleSvcImage prints is captured and
		// dropped.
		out(() -> SampleSvcImage.main(new String[] { path }));
		String s = out(() -> PrintImage.main(new String[] { path }));
		// The svcdump expectations differ from the SDFF ones, for example -1 processors and no
		// line number for the frame.
		String[] lines = { "image: zos 390 processor, -1 processors", " process 3a: java Foo",
			"  environment: {IBM_JAVA_COMMAND_LINE=java Foo, PATH=/bin}", "   frame: callMethod+0x1c",
			"  java runtime: J2RE 1.4.2 IBM sample",
			"   heap Middleware Heap: {Sample=2, [C=1, [Ljava/lang/Object;=1, java/lang/Object=1, java/lang/String=1}",
			"     field next LSample;", "   java thread main state 0 priority 5", "    at run (line_no not available)",
			"   monitor Sample lock owner Thread-1 entering [] waiting [main]",
			"   monitor java/lang/Object@0x610000e0 owner main entering [Thread-1] waiting []" };
		for (int i = 0; i < lines.length; i++) {
			assertTrue(s.contains(lines[i] + "\n"), lines[i] + " in\n" + s);
		}
	}

	@Test
	void neitherFormat() throws Exception
	{
		File f = new File(dir, "text.dmp");
		// The file starts with neither dump format, so getImage must throw, and the message names
		// the file through File.toString.
		Files.write(f.toPath(), "not a dump at all".getBytes());
		IOException e = assertThrows(IOException.class, () -> new ImageFactory().getImage(f));
		assertEquals(f + " is neither an SDFF dump nor an svcdump", e.getMessage());
	}

	@Test
	void generatorWritesXmlThatLoadsBack() throws Exception
	{
		SampleProcess p = SampleImage.process(false);
		String path = sdff(p, "sample.sdff");
		// Generator prints XML descriptors for the dump's types. Loading that XML back through
		// DescriptorManager proves it parses, and the Jvm member eeList must sit at byte offset
		// 16.
		String xml = out(() -> Generator.main(new String[] { path }));
		File f = new File(dir, "dump.xml");
		Files.write(f.toPath(), xml.getBytes());
		new DescriptorManager().loadConfiguration(f);
		StructuredObjectDescriptor jvm = (StructuredObjectDescriptor)DescriptorManager.getDescriptor("Jvm");
		assertEquals(16, jvm.getMember("eeList").getByteOffset());

		File types = new File(dir, "jvm.types");
		Files.write(types.toPath(), p.types.jvmsyms());
		// Generator also accepts a bare types file made from the jvmsyms bytes, and must describe
		// execenv with size 24.
		xml = out(() -> Generator.main(new String[] { types.getPath() }));
		assertTrue(xml.contains("<DataObject name=\"execenv\" type=\"CTypeObject\" size=\"24\" >"), xml);

		// Overwrites the typedefs zip in the process with zero bytes of the same length; Generator
		// must then print nothing rather than fail.
		p.at(p.typedefs).put(new byte[p.typedefsZip.length]);
		String none = sdff(p, "none.sdff");
		assertTrue(out(() -> Generator.main(new String[] { none })).isEmpty());
	}

	@Test
	void heapWalkKeepsOnlyLiveChunks() throws Exception
	{
		SampleProcess p = SampleImage.process(true);
		// clear the alloc bit of the second Sample's chunk
		int bit = (int)((SampleImage.SAMPLE2 - 8 - SampleImage.HEAP) / 8);
		ByteBuffer bits = p.at(SampleImage.ALLOCBITS);
		// Reads the int at the buffer's position, clears the bit and writes it back at the same
		// absolute index, leaving the position alone. Because 1 << bit uses only the low five bits
		// of bit, the chunk must lie within the first 32 granules after HEAP.
		bits.putInt(bits.position(), bits.getInt(bits.position()) & ~(1 << bit));
		int samples = 0;
		for (Iterator i = heapObjects(sdff(p, "dead.sdff"), 2); i.hasNext();) {
			if (((JavaObject)i.next()).getJavaClass().getName().equals("Sample")) {
				samples++;
			}
		}
		// Of the two Sample objects, only the one whose chunk is still marked allocated must be
		// returned.
		assertEquals(1, samples);
	}

	@Test
	void heapWalkPassesAnUnreadableObject() throws Exception
	{
		SampleProcess p = SampleImage.process(true);
		// the system heap's Object names a class outside the dump
		p.at(SampleImage.EXTENT + 0x28).putLong(0x7000000000L);
		int corrupt = 0, n = 0;
		// n < 100 caps the walk, so an iterator that never ends fails the assertion instead of
		// hanging. The loop keeps calling next after the CorruptData, so the walk must go on past
		// it.
		for (Iterator i = heapObjects(sdff(p, "bad.sdff"), 0); i.hasNext() && n < 100; n++) {
			if (i.next() instanceof CorruptData) {
				corrupt++;
			}
		}
		assertEquals(1, corrupt);
	}

	/**
	 * The objects of the runtime's heap number n (0 the system heap, 2 the middleware heap).
	 */
	static Iterator heapObjects(String path, int n) throws Exception
	{
		// Takes the first address space, its first process and that process's first runtime. It
		// then discards n heaps, so there must be more than n heaps, or next throws.
		Image image = new ImageFactory().getImage(new File(path));
		ImageAddressSpace space = (ImageAddressSpace)image.getAddressSpaces().next();
		JavaRuntime jvm = (JavaRuntime)((ImageProcess)space.getProcesses().next()).getRuntimes().next();
		Iterator heaps = jvm.getHeaps();
		for (; n > 0; n--) {
			heaps.next();
		}
		return ((JavaHeap)heaps.next()).getObjects();
	}

	@Test
	void fieldValues() throws Exception
	{
		Iterator i = heapObjects(sdff(SampleImage.process(true), "fields.sdff"), 2);
		JavaObject s;
		do {
			s = (JavaObject)i.next();
		} while (!s.getJavaClass().getName().equals("Sample"));
		// Fields are read in declaration order: the String "hi", a reference whose address is
		// SAMPLE2, the int 7, and a static long read with a null object, 12345.
		Iterator f = s.getJavaClass().getDeclaredFields();
		assertEquals("hi", ((JavaField)f.next()).getString(s));
		assertEquals(SampleImage.SAMPLE2, ((JavaObject)((JavaField)f.next()).get(s)).getID().getAddress());
		assertEquals(7, ((JavaField)f.next()).getInt(s));
		assertEquals(12345L, ((JavaField)f.next()).get(null));
	}

	/**
	 * The command line of the first process in the first address space.
	 */
	static String commandLine(Image image) throws Exception
	{
		ImageAddressSpace space = (ImageAddressSpace)image.getAddressSpaces().next();
		return ((ImageProcess)space.getProcesses().next()).getCommandLine();
	}

	/**
	 * The flat file as both the header and the original dump of an archive; format 1 checks the
	 * CRC of the whole file, format 2 the CRC of its first 4096 bytes and its size.
	 */
	File jar(File flat, String vendor, int format) throws IOException
	{
		byte[] bytes = Files.readAllBytes(flat.toPath());
		CRC32 crc = new CRC32();
		// Format 2 hashes only the first 4096 bytes, so the file must be at least that long or
		// update throws.
		crc.update(bytes, 0, format == 1 ? bytes.length : 4096);
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1");
		a.put(Attributes.Name.IMPLEMENTATION_VENDOR, vendor);
		a.putValue(SdffArchive.FORMAT_VERSION, "" + format);
		a.putValue(SdffArchive.SDFF_HEADER_NAME, "readers-test.hdr");
		a.putValue(SdffArchive.SDFF_HEADER_CRC32, "" + crc.getValue());
		a.putValue(SdffArchive.ORIGINAL_DUMP_NAME, "readers-test.dmp");
		a.putValue(SdffArchive.ORIGINAL_DUMP_CRC32, "" + crc.getValue());
		// Always the same file name, so each call replaces the archive from the call before.
		File jar = new File(dir, "sample.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m);
		String[][] entries = { { "readers-test.hdr", "SDFF Header" }, { "readers-test.dmp", "Original Dump" } };
		for (int i = 0; i < entries.length; i++) {
			JarEntry e = new JarEntry(entries[i][0]);
			// The extra field holds the role and the CRC, plus the size for format 2. For example,
			// a format 2 file of 8192 bytes gives "SDFF Header/<crc>/8192".
			e.setExtra((entries[i][1] + "/" + crc.getValue() + (format == 1 ? "" : "/" + bytes.length)).getBytes());
			out.putNextEntry(e);
			out.write(bytes);
		}
		out.close();
		return jar;
	}

	@Test
	void flatAndJarSdffAndManifestChecks() throws Exception
	{
		File flat = new File(sdff(SampleImage.process(false), "flat.sdff"));
		// The same bytes are opened three ways: as the flat file, then inside a format 1 archive,
		// then inside a format 2 archive. Each must give the same command line.
		assertEquals("java -Xmx64m Sample", commandLine(new ImageFactory().getImage(flat)));
		try {
			String vendor = "IBM JTC (Hursley Park, UK)";
			assertEquals("java -Xmx64m Sample", commandLine(new ImageFactory().getImage(jar(flat, vendor, 1))));
			// Files named after the archive entries are removed from the working directory, so the
			// format 2 run starts without them; the finally removes them again after any outcome.
			new File("readers-test.hdr").delete();
			new File("readers-test.dmp").delete();
			assertEquals("java -Xmx64m Sample", commandLine(new ImageFactory().getImage(jar(flat, vendor, 2))));
			// Only the vendor differs from the accepted format 2 archive, yet opening it must
			// throw IOException.
			File other = jar(flat, "Someone else", 2);
			assertThrows(IOException.class, () -> new ImageFactory().getImage(other));
		} finally {
			new File("readers-test.hdr").delete();
			new File("readers-test.dmp").delete();
		}
	}

	static String platform(Image image)
	{
		// Reaches past the image effigy to its proxy's first address space to read the platform
		// name the SDFF reader picked.
		return ((SDFFAddressSpace)((ImageEffigy)image).getProxy().getAddressSpaces().next()).getPlatformName();
	}

	@Test
	void platformSelection() throws Exception
	{
		SampleProcess p = SampleImage.process(false);
		p.system = 100; // Linux with the JIT's id
		Image linux = new ImageFactory().getImage(new File(sdff(p, "linux.sdff")));
		// With system set to 100 the image reports the system type "Linux" and the platform
		// "linux"; with 4, the platform is "zos".
		assertEquals("Linux", linux.getSystemType());
		assertEquals("linux", platform(linux));
		p.system = 4;
		assertEquals("zos", platform(new ImageFactory().getImage(new File(sdff(p, "zos.sdff")))));
	}

	@Test
	void stringFieldWithAnOffsetIntoItsChars() throws Exception
	{
		SampleProcess p = SampleImage.process(true);
		// the String "hi" as the last two chars of "xhi": offset 1, count 2
		p.at(SampleImage.CHARS).putLong(3);
		p.at(SampleImage.CHARS + 16).putChar('x').putChar('h').putChar('i');
		// The int at STRING + 28 becomes the offset 1, so the two chars are read starting at 'h'.
		p.at(SampleImage.STRING + 28).putInt(1);
		Iterator i = heapObjects(sdff(p, "offset.sdff"), 2);
		JavaObject s;
		do {
			s = (JavaObject)i.next();
		} while (!s.getJavaClass().getName().equals("Sample"));
		assertEquals("hi", ((JavaField)s.getJavaClass().getDeclaredFields().next()).getString(s));
	}

	/**
	 * Drains the iterator by calling next once per element and returns how many there were.
	 */
	static int count(Iterator i)
	{
		int n = 0;
		for (; i.hasNext(); i.next()) {
			n++;
		}
		return n;
	}

	@Test
	void sectionsAndProcessesCanBeWalkedTwice() throws Exception
	{
		String path = sdff(SampleImage.process(true), "twice.sdff");
		Image image = new ImageFactory().getImage(new File(path));
		ImageAddressSpace space = (ImageAddressSpace)image.getAddressSpaces().next();
		// Each getter is called twice and must give the same count both times. This holds only if
		// every call returns a new iterator; a consumed, shared one would give 0 the second time.
		assertEquals(1, count(space.getProcesses()));
		assertEquals(1, count(space.getProcesses()));
		ImageProcess process = (ImageProcess)space.getProcesses().next();
		com.ibm.dtfj.image.ImageModule module = (com.ibm.dtfj.image.ImageModule)process.getLibraries().next();
		int sections = count(module.getSections());
		assertTrue(sections > 0);
		assertEquals(sections, count(module.getSections()));
		com.ibm.dtfj.java.JavaThread thread = (com.ibm.dtfj.java.JavaThread)((JavaRuntime)process.getRuntimes().next()).getThreads().next();
		assertEquals(1, count(thread.getStackSections()));
		assertEquals(1, count(thread.getStackSections()));
		JavaObject o = (JavaObject)heapObjects(path, 2).next();
		assertEquals(1, count(o.getSections()));
		assertEquals(1, count(o.getSections()));
	}

	@Test
	void hashcodeOfAnUnhashedObjectWithFlagBitTwo() throws Exception
	{
		SampleProcess p = SampleImage.process(true);
		long plain = ((JavaObject)heapObjects(sdff(p, "plain.sdff"), 2).next()).getHashcode();
		p.at(SampleImage.STRING + 8).putInt(4);
		// The hash code of the first middleware-heap object must stay the same after the int at
		// STRING + 8 is set to 4.
		assertEquals(plain, ((JavaObject)heapObjects(sdff(p, "bit2.sdff"), 2).next()).getHashcode());
	}

	@Test
	void generatorReadsInlineFieldTypesAndWideEnums() throws Exception
	{
		com.ibm.jvm.ras.sample.SampleTypes t = new com.ibm.jvm.ras.sample.SampleTypes();
		t.add(-1, 1, 4, "int", "");
		// Node gives the type of next inline as 21=*20, and Mask is an enum whose largest value,
		// 4294967295, does not fit in an int.
		t.add(20, 2, 16, "Node", "s16next:21=*20,0,64;mask:22,64,32;;");
		t.add(22, 4, 4, "Mask", "eNONE:0,ALL:4294967295,;");
		File types = new File(dir, "inline.types");
		Files.write(types.toPath(), t.jvmsyms());
		String xml = out(() -> Generator.main(new String[] { types.getPath() }));
		assertTrue(xml.contains("<Member name=\"next\" offset=\"0\""), xml);
		// mask starts at bit 64, so its byte offset is 64 / 8 = 8, and the wide enum must come out
		// as uint.
		assertTrue(xml.contains("<Member name=\"mask\" offset=\"8\" type=\"uint\""), xml);
	}

	@Test
	void environmentEntryWithoutEqualsAndNoCurrentThread() throws Exception
	{
		SampleProcess p = SampleImage.process(false);
		// the first of the three environment strings, "PATH=/usr/bin:/bin", becomes a bare name
		p.at(SampleImage.ENVIRON + 8 * 4).put("JUSTANAME\0".getBytes());
		// With no current thread, getCurrentThread must return null while the command line is
		// still read.
		p.currentThread = 0;
		Image image = new ImageFactory().getImage(new File(sdff(p, "env.sdff")));
		assertEquals("java -Xmx64m Sample", commandLine(image));
		ImageAddressSpace space = (ImageAddressSpace)image.getAddressSpaces().next();
		assertEquals(null, ((ImageProcess)space.getProcesses().next()).getCurrentThread());
	}
}
