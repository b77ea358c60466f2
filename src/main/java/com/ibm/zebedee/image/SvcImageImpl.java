/*
 * Opens a z/OS svcdump through two readers on the same path. The zebedee Dump supplies address
 * spaces and memory, and the svcdump Dump supplies typedefs, Ras data and creation time. The word
 * layout is fixed at 32-bit big-endian. getAddressSpaces yields only spaces where
 * isJavaInAddressSpace succeeds, each wrapped in a new SvcAddressSpaceImpl.
 */
package com.ibm.zebedee.image;

import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.java.ProxyFactory;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.ras.dump.format.BigEnd;
import com.ibm.jvm.ras.dump.format.DvRas;
import com.ibm.jvm.ras.dump.format.WordType;
import com.ibm.zebedee.dumpreader.AddressSpace;
import com.ibm.zebedee.dumpreader.Dump;
import com.ibm.zebedee.mvs.Tcb;

import java.io.File;
import java.util.Iterator;

/**
 * Image proxy for a z/OS svcdump file.
 */
public class SvcImageImpl extends ImageProxyImpl implements ImageProxy
{
	Dump dump;
	com.ibm.jvm.ras.svcdump.Dump svcDump = null;
	/**
	 * Fixed at 32 bits, in line with getArchitecture and with the 32-bit pointer reads in
	 * SvcAddressSpaceImpl.
	 */
	WordLength wordLength = new WordLength(32);
	WordType wordType = new BigEnd();
	
	/**
	 * 
	 * @param theDumpFile the svcdump file
	 * @throws UnsupportedFormatException
	 */
	public SvcImageImpl(File theDumpFile) throws UnsupportedFormatException
	{
		String path = theDumpFile.getPath();

		// Any failure while opening either reader becomes an UnsupportedFormatException, so the
		// image type is registered with ProxyFactory only after both have opened.
		if (Dump.isValid(path)) {

			try {
				dump = new Dump(path);
				svcDump = new com.ibm.jvm.ras.svcdump.Dump(path);
				ProxyFactory.setImageType(getImageType());
			} catch (Exception e) {
				throw new UnsupportedFormatException("problem opening " + path + ": " + e);
			}
		} else {
			throw new UnsupportedFormatException(path + " does not appear to be an svcdump");
		}
	}

	public Iterator getAddressSpaces()
	{
		final AddressSpace spaces[] = dump.getAddressSpaces();
		return new Iterator()
		{
			int index = 0;

			public boolean hasNext()
			{
				// hasNext moves index past spaces without Java, so repeated calls are harmless and
				// next depends on it; e.g. with spaces [no, yes] the first hasNext leaves index at
				// 1.
				while ((index < spaces.length) && !isJavaInAddressSpace(spaces[index]))
				{
					index++;
				}
				return (index < spaces.length);
			}

			public Object next()
			{
				// Returns null once the spaces are exhausted instead of throwing, and each call
				// builds a new wrapper, equal by ASID to earlier ones for the same space.
				SvcAddressSpaceImpl as = null;
				if (hasNext())
					as = new SvcAddressSpaceImpl(SvcImageImpl.this, spaces[index++]);
				return as;
			}

			public void remove()
			{
				throw new Error("operation not supported");
			}
		};
	}

	public String getArchitecture()
	{
		return "32-bit big-endian";
	}

	public String getSystemType()
	{
		return "zos";
	}

	public String getProcessorSubType()
	{
		return "unknown subtype";
	}

	public int getCurrentProcessor()
	{
		return -1; // unknown
	}

	public int getProcessorCount()
	{
		return -1; // unknown
	}

	public byte[] getMetaData()
	{
		return null;
	}
	
	public byte[] getCTypedefs() {
		return svcDump.getCTypedefs();
	}
	

	public Ras getRas()
	{
		DvRas dvRas = svcDump.getRas();
		// Wraps the Ras from the svcdump reader in a new SvcRas on every call.
		return new SvcRas(this, dvRas);
	}
	
	public WordType getWordType()
	{
		return wordType;
	}

	public WordLength getWordLength()
	{
		return wordLength;
	}
	
	public int getImageType()
	{
		// This is the value given to ProxyFactory.setImageType in the constructor.
		return 1;
	}

	public String getImageDescription()
	{
		return "Z/OS svcDump file [version " + "" + "]";
	}

	public String getSystemSubType()
	{
		return "zos";
	}

	public String getProcessorType()
	{
		return "390 processor";
	}

	public long getInstalledMemory() throws com.ibm.dtfj.image.DataUnavailable
	{
		throw new DataUnavailable("Unimplemented method getInstalledMemory()");
	}

	public long getCreationTime() throws com.ibm.dtfj.image.DataUnavailable
	{
		return svcDump.getCreationTime();
	}
	
	/**
	 * Follows a pointer chain from each TCB of the address space; Java is
	 * taken to be present if the chain ends at a valid address for any TCB.
	 */
	public boolean isJavaInAddressSpace(AddressSpace pspace)
	{
		boolean isValid = false;

		long address;
		Tcb[] tcbs = Tcb.getTcbs(pspace);
		
		// An address space without TCBs is treated as having no Java.
		if (null == tcbs)
		{
			return isValid;
		}
		
		for (int i = 0; i < tcbs.length; i++) {

			address = tcbs[i].address();

			try {
				// Each hop is masked to an unsigned 32-bit address before the next offset is
				// added, e.g. a TCB at 0x1000 first reads the word at 0x1138.
				address = pspace.readInt(address + 312) & 0xffffffffL;
				address = pspace.readInt(address + 216) & 0xffffffffL;
				address = pspace.readInt(address + 188) & 0xffffffffL;
				address = pspace.readInt(address + 52) & 0xffffffffL;
				

				if (pspace.isValid(address)) {
					isValid = true;
				}
			} catch (Exception e) {

			}
		}

		return isValid;

	}
}
