package com.ibm.jvm.ras.findroots;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a portable heap dump of version 4 in the layout HeapdumpReader reads (see the README).
 * Addresses are unsigned 32-bit values widened to 8 bytes.
 */
public class HeapdumpWriter {

	DataOutputStream dos;

	public HeapdumpWriter(String filename) throws IOException {
		dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
		dos.writeUTF("portable heap dump");
		dos.writeInt(4);
		dos.writeUTF(System.getProperty("java.fullversion", System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")));
	}

	void writeAddress(int address) throws IOException {
		dos.writeLong(address & 0xffffffffl);
	}

	void writeRefs(int[] refs) throws IOException {
		dos.writeInt(refs.length);
		for (int i = 0; i < refs.length; i++) writeAddress(refs[i]);
	}

	public void classDump(int address, int superAddress, String className, int instanceSize, int[] refs) {
		try {
			dos.writeByte(1);
			writeAddress(address);
			writeAddress(superAddress);
			dos.writeUTF(className);
			dos.writeInt(instanceSize);
			writeRefs(refs);
		} catch (IOException e) {
			throw new Error("unexpected error: " + e);
		}
	}

	public void objectDump(int address, int classAddress, int[] refs) {
		record(2, address, classAddress, refs);
	}

	/**
	 * The array's length is the number of refs, nulls included.
	 */
	public void objectArrayDump(int address, int classAddress, int[] refs) {
		record(3, address, classAddress, refs);
	}

	void record(int tag, int address, int classAddress, int[] refs) {
		try {
			dos.writeByte(tag);
			writeAddress(address);
			writeAddress(classAddress);
			writeRefs(refs);
		} catch (IOException e) {
			throw new Error("unexpected error: " + e);
		}
	}

	/**
	 * type is 0 to 7: boolean, char, float, double, byte, short, int, long.
	 */
	public void primitiveArrayDump(int address, int type, int length) {
		try {
			dos.writeByte(4);
			writeAddress(address);
			dos.writeByte(type);
			dos.writeInt(length);
		} catch (IOException e) {
			throw new Error("unexpected error: " + e);
		}
	}

	public void close() {
		try {
			dos.writeByte(0);
			dos.close();
		} catch (IOException e) {
			throw new Error("unexpected error while closing file " + e);
		}
	}
}
