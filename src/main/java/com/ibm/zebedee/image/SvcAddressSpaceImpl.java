/*
 * Presents one address space of a z/OS svcdump as an AddressSpaceProxy holding one process. Reads
 * go to the underlying AddressSpace, and any exception is wrapped in a MemoryAccessException that
 * carries an ImagePointer for the failing address. Int and short reads are masked to unsigned
 * values and pointers are read as 32 bits. Word length, word type, Ras and descriptors come from
 * the owning SvcImageImpl, and equality and hashing rest on the address space's ASID.
 */
package com.ibm.zebedee.image;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.ImageProcessEffigy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.ras.dump.format.WordType;
import com.ibm.zebedee.dumpreader.AddressSpace;
import com.ibm.zebedee.dumpreader.AddressSpaceImageInputStream;
import com.ibm.zebedee.dumpreader.Dump;

import java.util.Iterator;
import java.util.Vector;

/**
 * Address space proxy over a single address space of an svcdump, holding
 * one process.
 */
public class SvcAddressSpaceImpl implements AddressSpaceProxy
{
	SvcImageImpl image;
	Dump theDump;
	AddressSpace space;
	ImageProcess process;
	private JavaRuntimeProxy jvmProxy;
	
	long currentOffset = 0;

	SvcAddressSpaceImpl(SvcImageImpl img, AddressSpace space)
	{
		this.image = img;
		this.space = space;
		// getCopy runs before process is assigned, so the copy handed to the process effigy holds
		// a null process; it is null itself if cloning fails.
		AddressSpaceProxy copy = getCopy();
		// The effigy is created by class name and cast to ImageProcess; getCurrentProcessProxy
		// later relies on it being an ImageProcessEffigy.
		process = (ImageProcess) Effigy.create("ImageProcessEffigy", new SvcProcessImpl(img, space, this), copy, getPlatformName());
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("id " + space.getAsid() + "\n");
		return buf.toString();
	}

	public Iterator getProcesses()
	{
		// hasNext is true until next is first called, so a loop sees the single process once.
		return new Iterator()
		{
			boolean more = true;

			public boolean hasNext()
			{
				return more;
			}

			public Object next()
			{
				more = false;
				return process;
			}

			public void remove()
			{
				throw new Error("operation not supported");
			}
		};
	}

	public ImageProcess getCurrentProcess()
	{
		return process;
	}

	public byte[] getMetaData()
	{
		return null;
	}

  public long readByte(long address) throws MemoryAccessException
  {
	  long b = -1;
	  try
	  {
		  // Any exception, runtime ones included, becomes a MemoryAccessException that names the
		  // address in hex.
		  b = space.read(address);
	  }
	  catch(Exception e)
	  {
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
      return b;
  }

  public long readInt(long address) throws MemoryAccessException
  {
	  try
	  {
		  // Masked to unsigned, e.g. an int of -1 comes back as 4294967295.
		  return space.readInt(address) & 0xffffffffL;
	  }
	  catch(Exception e)
	  {
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
  }

  public long readLong(long address) throws MemoryAccessException
  {
	  try
	  {
		  // Not masked, so all 64 bits including the sign come back as read.
		  return space.readLong(address);
	  }
	  catch(Exception e)
	  {
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
  }

  public long readShort(long address) throws MemoryAccessException
  {
	  try
	  {
		  // Masked to unsigned, e.g. a short of -2 comes back as 65534.
		  return space.readShort(address) & 0xffffL;
	  }
	  catch(Exception e)
	  {
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
  }

  public String readString(long address) throws MemoryAccessException
  {
	  String s = null;
	  try
	  {
		  s = space.readAsciiString(address);
	  }
	  catch(Exception e)
	  {
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
      return s;
  }

  public char[] readCharArray(long address) throws MemoryAccessException
  {
	  // The layout read is an int length, an int that is skipped, then len 2-byte chars starting
	  // at address + 8.
	  AddressSpaceImageInputStream in = space.getImageInputStream();
	  char[] char_array = null;
	  try
	  {
		  in.seek(address);		
		  int i, len = in.readInt();
		  in.readInt();

		  // Only the start of the last char is checked, e.g. len 3 checks address + 12; len 0
		  // skips the check and gives an empty array. The IOException is caught below and wrapped.
		  if (len < 0 || (len > 0 && !space.isValid(address + 8 + 2L * (len - 1))))
		  {
			  throw new java.io.IOException("Invalid char array length " + len);
		  }

		  char_array = new char[len];
		  for (i = 0; i < len; i++)
		  {
			  char_array[i] = (char)in.readShort();
		  }
	  }
	  catch(Exception e)
	  {
		  System.err.println(
				  "SvcAddressSpaceImpl.readCharArray(0x" + hex(address) + ") Exception"
				  );
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
      return char_array;
  }

  public long readPointer(long address) throws MemoryAccessException
  {
	  long p = 0;	
	  try
	  {
		  // Pointers are read as 32 bits whatever getWordLength says; a MemoryAccessException from
		  // readInt is caught here and wrapped a second time.
		  p =  readInt(address) & 0xffffffffL;
	  }
	  catch(Exception e)
	  {
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
      return p;
  }

  public byte[] readBytes(long address, long length) throws MemoryAccessException
  {
	  byte[] b = null;
	  try
	  {
		  // length is narrowed to int for the array size and the read count.
		  b = new byte[(int)length];
		  space.read(address, b, 0, (int)length);
	  }
	  catch (Exception e)
	  {
		  System.err.println(
				  "SvcAddressSpaceImpl.readCharArray(0x" + hex(address) + ") Exception"
				  );
		  throw new MemoryAccessException(
				  getImagePointer(address),
				  "Exception " + e + ", could not read address 0x" + hex(address) 
				  );
	  }
      return b;
  }

  /**
   * Builds the pointer that each MemoryAccessException in this class carries.
   */
  private ImagePointer getImagePointer(long address)
  {
	  Object o = Effigy.create("ImagePointerEffigy", 
			  				getPointer(address), 
			  				this,
			  				getPlatformName()
			  				);
	  return (ImagePointerEffigy)o;
  }
  
  public Ras getRas()
  {
      return image.getRas();
  }

  public WordLength getWordLength()
  {
      return image.getWordLength();
  }

  public WordType getWordType()
  {
      return image.getWordType();
  }

  public String id()
  {
      return space.toString();
  }

  private static String hex(long l)
  {
      return Long.toHexString(l);
  }
  
  public String getPlatformName()
  {
      // The same platform name is passed to Effigy.create for both the process and the pointers.
      return "zos"; //$NON-NLS-1$
  }

  public void setJavaRuntimeProxy(JavaRuntimeProxy jvmProxy)
  {
      this.jvmProxy = jvmProxy;
  }

  public JavaRuntimeProxy getJavaRuntimeProxy()
  {
      return jvmProxy;
  }

  public ImagePointerProxy getPointer(long l)
  {
      return new ImagePointerProxy(l,this);
  }

  public DataObjectDescriptor getDescriptor(String type)
  {
      return image.getDescriptor(type);
  }

  public Iterator getImageSections()
  {
	  // There are no image sections, so the iterator is always empty.
	  return (new Vector()).iterator();
  }

  public ImageProcessProxy getCurrentProcessProxy()
  {
      return ((ImageProcessEffigy)process).getProxy();
  }

  public AddressSpaceProxy getCopy()
  {
	  AddressSpaceProxy aspp = null;
	  try
	  {
	      // Object.clone makes a shallow copy that shares image, space and process; on failure the
	      // trace is printed and null is returned.
	      aspp = (AddressSpaceProxy) clone();
	  }
	  catch (CloneNotSupportedException e)
	  {
		  System.err.println("SvcAddressSpaceImpl.getCopy() couldn't clone oneself.");
		  e.printStackTrace();
	  }
      return aspp;
  }

  public int hashCode()
  {
	  // hashCode and equals both use only the ASID, which keeps them consistent for use in hashed
	  // collections.
	  return space.getAsid();
  }
  
  public boolean equals(Object o)
  {
	  boolean is_equal = false;
	  
	  if (o instanceof SvcAddressSpaceImpl)
	  {
		  AddressSpaceProxy proxy = (AddressSpaceProxy) o;
		  // Only an SvcAddressSpaceImpl reaches the cast; other AddressSpaceProxy types are not
		  // equal.
		  is_equal = (space.getAsid() == ((SvcAddressSpaceImpl)proxy).space.getAsid());
	  }
	  
	  return is_equal;
  }
}
