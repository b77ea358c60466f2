/*
 * Opens a portable heap dump and checks its magic string and version. parse then reads the records
 * one tag byte at a time and calls the listener for each, until the zero end tag closes the
 * stream. The listener gets 0 for the flags and size fields that the records do not carry.
 */
package com.ibm.jvm.ras.findroots;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads portable heap dumps of version 4 and 5 (layout in the README) and hands each record to a
 * PortableHeapDumpListener. Null refs are left out. The file may be gzip-compressed.
 */
public class HeapdumpReader extends Base {

	String filename;
	DataInputStream dis;
	String fullVersion;

	public HeapdumpReader(String filename) throws Exception {
		this.filename = filename;
		open();
	}

	String className() {
		return "HeapdumpReader";
	}

	void open() throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(filename));
		// Peeks at two bytes for the gzip magic 0x1f 0x8b, then resets so the header is read from
		// the start either way.
		is.mark(2);
		boolean gzip = is.read() == 0x1f && is.read() == 0x8b;
		is.reset();
		if (gzip) is = new BufferedInputStream(new GZIPInputStream(is));
		dis = new DataInputStream(is);
		if (!dis.readUTF().equals("portable heap dump")) throw new IOException("not a portable heap dump");
		int version = dis.readInt();
		if (version < 4 || version > 5) throw new IOException("unsupported version " + version);
		fullVersion = dis.readUTF();
	}

	public String full_version() {
		return fullVersion;
	}

	long[] readRefs(int count) throws IOException {
		long[] refs = new long[count];
		int n = 0;
		for (int i = 0; i < refs.length; i++) {
			long ref = dis.readLong();
			// Zero refs are dropped and the array shrunk: the three refs 0x10, 0, 0x20 give 0x10,
			// 0x20.
			if (ref != 0) refs[n++] = ref;
		}
		if (n == refs.length) return refs;
		long[] r = new long[n];
		System.arraycopy(refs, 0, r, 0, n);
		return r;
	}

	public void parse(PortableHeapDumpListener l) throws Exception {
		for (;;) {
			int tag = dis.readUnsignedByte();
			switch (tag) {
				case 0:
					dis.close();
					return;
				case 1: {
					long addr = dis.readLong();
					long superAddr = dis.readLong();
					String name = dis.readUTF();
					int instanceSize = dis.readInt();
					l.classDump(addr, superAddr, name, instanceSize, 0, 0, readRefs(dis.readInt()));
					break;
				}
				case 2: {
					long addr = dis.readLong();
					// Java evaluates arguments left to right, so the class address is read before
					// the ref count.
					l.objectDump(addr, dis.readLong(), 0, 0, readRefs(dis.readInt()));
					break;
				}
				case 3: {
					long addr = dis.readLong();
					long classAddr = dis.readLong();
					int length = dis.readInt();
					// length is passed apart from refs because dropped nulls can make refs shorter
					// than the array.
					l.objectArrayDump(addr, classAddr, 0, 0, readRefs(length), length);
					break;
				}
				case 4: {
					long addr = dis.readLong();
					int type = dis.readUnsignedByte();
					l.primitiveArrayDump(addr, type, dis.readInt(), 0, 0);
					break;
				}
				default:
					// Any other tag stops parsing with an error.
					throw new IOException("unknown record type " + tag);
			}
		}
	}
}
