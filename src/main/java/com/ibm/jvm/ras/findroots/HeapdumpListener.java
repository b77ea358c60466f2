/*
 * Callbacks that Heapdump's parse methods call for each string and record; Heapdump also
 * implements them to write records out.
 */
package com.ibm.jvm.ras.findroots;

public interface HeapdumpListener  {
	public void stringDump(String s);
	public void objectDump(int  id, int classId, int group, int size, int[] refs);
	public void classDump(int id, int classId, int group, int size, int[] refs);
	public void primitiveArrayDump(int id, int classId, int group, int size);
	public void objectArrayDump(int id, int classId, int group, int size, int[] refs);
}
