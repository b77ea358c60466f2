package com.ibm.jvm.ras.findroots;

import java.io.PrintStream;

/**
 * Prints a portable heap dump of version 4 or 5 in the text heap dump form: a "// Version:" line,
 * then per object "0x&lt;address&gt; [&lt;size&gt;] &lt;name&gt;", followed for all but primitive
 * arrays by a tab and each ref followed by a space, then a closing "// EOF:" line. Sizes are what
 * the records give: an instance its class's instance size, an object array 4 bytes per element, a
 * primitive array its element bytes, a class 0. A first pass collects the class names.
 */
public class PrintHeapdump implements PortableHeapDumpListener {

	static final String[] arrayName = {"bool[]", "char[]", "float[]", "double[]", "byte[]", "short[]", "int[]", "long[]"};

	PrintStream out;
	boolean classesOnly = true;
	int count;

	public PrintHeapdump(String phdFile, PrintStream out) throws Exception {
		this.out = out;
		new HeapdumpReader(phdFile).parse(this);
		classesOnly = false;
		HeapdumpReader r = new HeapdumpReader(phdFile);
		out.println("// Version: " + r.full_version());
		r.parse(this);
		out.println("// EOF: Total Objects " + count);
	}

	static String address(long a) {
		String s = Long.toHexString(a);
		return "0x" + "0000000000000000".substring(s.length(), (a >>> 32) == 0 ? 8 : 16) + s;
	}

	String className(long classAddress) {
		return DumpClass.get(classAddress).name;
	}

	void print(long addr, int size, String name, long[] refs) {
		count++;
		out.println(address(addr) + " [" + size + "] " + name);
		if (refs == null) return;
		out.print("\t");
		for (int i = 0; i < refs.length; i++) out.print(address(refs[i]) + " ");
		out.println();
	}

	public void objectDump(long addr, long classAddr, int flags, int size, long[] refs) {
		if (classesOnly) DumpClass.foundClass(classAddr);
		else print(addr, DumpClass.get(classAddr).instanceSize, className(classAddr), refs);
	}

	public void objectArrayDump(long addr, long classAddr, int flags, int size, long[] refs, int length) {
		if (classesOnly) DumpClass.foundClass(classAddr);
		else print(addr, length << 2, "array of " + className(classAddr), refs);
	}

	public void objectArrayDump(long addr, long classAddr, int flags, int size, long[] refs) {
		objectArrayDump(addr, classAddr, flags, size, refs, refs.length);
	}

	public void classDump(long addr, long superAddr, String name, int instanceSize, int fieldOffsetSize, int fieldCount, long[] refs) {
		if (classesOnly) DumpClass.put(addr, name, instanceSize);
		else print(addr, 0, "class " + name, refs);
	}

	public void primitiveArrayDump(long addr, int type, int length, int flags, int size) {
		if (!classesOnly) print(addr, length << (type & 3), arrayName[type], null);
	}
}
