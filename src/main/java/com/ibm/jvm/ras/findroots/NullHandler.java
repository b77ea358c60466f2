/*
 * Implements HeapdumpContentHandler with every callback empty, so instance, class and array dumps,
 * edges, log messages and errors are all discarded; it fits where a handler is needed but no
 * output is wanted.
 */
package com.ibm.jvm.ras.findroots;

public class NullHandler implements HeapdumpContentHandler {

	public void instanceDump(int address, String classId, int[] references, int size) {}

	public void instanceDump(int address, int classId, int[] references) {}

	public void classDump(int address, String name, int[] references, int size) {}

	public void classDump(int address, int classId, String name, int size, int[] references) {}

	public void objectArrayDump(int address, String entryClass, int[] references, int size) {}

	public void objectArrayDump(int address, int classId, int[] references) {}

	public void primitiveArrayDump(int address, int classId, int size) {}

	public void error(String description) {}

	public void log(String description) {}

	public void addEdge(int from, int to) {}

}
