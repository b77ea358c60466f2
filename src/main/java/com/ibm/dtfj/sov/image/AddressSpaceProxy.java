package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.ras.dump.format.WordType;

import java.util.Iterator;

/**
 * One address space of a dump: its memory, processes and the facts of the dump it came from.
 * Implementers copy themselves with clone(), so the interface is Cloneable.
 */
public interface AddressSpaceProxy extends Cloneable {

	public Iterator getProcesses();

	public ImageProcess getCurrentProcess();

	public ImageProcessProxy getCurrentProcessProxy();

	public long readByte(long address) throws MemoryAccessException;

	public long readShort(long address) throws MemoryAccessException;

	public long readInt(long address) throws MemoryAccessException;

	public long readLong(long address) throws MemoryAccessException;

	/** Reads a pointer of the dump's word length. */
	public long readPointer(long address) throws MemoryAccessException;

	public byte[] readBytes(long address, long size) throws MemoryAccessException;

	public String readString(long address) throws MemoryAccessException;

	/** Reads a Java char array object (length, padding, then the UTF-16 chars). */
	public char[] readCharArray(long address) throws MemoryAccessException;

	public Ras getRas();

	public WordLength getWordLength();

	public WordType getWordType();

	/** The platform name in lower case, e.g. "aix", "linux", "windows" or "zos". */
	public String getPlatformName();

	public void setJavaRuntimeProxy(JavaRuntimeProxy jvmProxy);

	public JavaRuntimeProxy getJavaRuntimeProxy();

	public ImagePointerProxy getPointer(long address);

	public DataObjectDescriptor getDescriptor(String name);

	public Iterator getImageSections();
}
