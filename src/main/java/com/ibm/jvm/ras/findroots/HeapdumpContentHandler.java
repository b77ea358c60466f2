/*
 * Declares callbacks for a consumer of heap dump content. Instances, classes and object arrays
 * each have one overload that takes a class name and one that takes an integer class id. Primitive
 * arrays, error and log messages, and edges between objects have single methods.
 */
package com.ibm.jvm.ras.findroots;

public interface HeapdumpContentHandler 
{
	public void instanceDump(int  id, String classId, int[] refs, int size);
	public void instanceDump(int  id, int classId, int[] refs);

	public void classDump(int id, String classId, int[] refs, int size);
	public void classDump(int id, int classId, String name, int size, int[] refs);
	
	public void objectArrayDump(int id, String classId, int[] refs, int size);
	public void objectArrayDump(int id, int classId, int[] refs);
	
	public void primitiveArrayDump(int id, int classId, int size);
	
	public void error(String msg);
	public void log(String msg);
	public void addEdge(int objRefs, int id);

	
}
