/*
 * Records, per class name, the object count, total size and object addresses found in a dump, and
 * caches them in a .jfod file named after the image. The constructor either loads a finished cache
 * whose header identifier, version and timestamp match, or starts a new file with a header and an
 * empty class table. write then appends one 16-byte address record per object, chaining it to the
 * previous record of its class, and commit appends the class table and patches its offset into the
 * header. Queries and summary read the in-memory table and walk the on-disk chains through
 * InstanceIterator.
 */
package com.ibm.jvm.ras.dump.format;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/*
 * Provides merged names/index class/instance data for a specific dumpfile.
 * Also does the on-disk caching for this data.
 */
public class DvNamesIndexFile
{

	// generic stuff
	public boolean isComplete = false; 		// has this file been cached on disk (i.e. is it 'complete')?
	/**
	 * Single handle shared by the loader, write, commit and every JInstance read, so all of them
	 * move the same file pointer.
	 */
	private RandomAccessFile dataFile;
	/**
	 * Keys are interned class names and values are JClass entries; the TreeMap keeps names sorted,
	 * which gives commit and the name summary their alphabetical order.
	 */
	private TreeMap objectIndex;
	/**
	 * File position of the header long that holds the class table offset; commit seeks here to
	 * fill it in.
	 */
	private long NamesOffset;
	/**
	 * Class table offset read from the header; zero means no table was ever committed.
	 */
	private long ClassNameData;
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_COUNT = 1;
	public static final int SORT_BY_TOTAL_SIZE = 2;

	private final static int VERSION = 1;
	private static String dataFileIdentifier = "JFOD";
	private static String classNameDataIdentifier = "JFNI";

	public DvNamesIndexFile(String imageName, long timestamp)
			throws IOException
	{
		try
		{
			dataFile = new RandomAccessFile(imageName + ".jfod", "r");
			// A different timestamp, a different version or a zero table offset all fall through
			// to rebuilding the cache.
			if (checkHeader(dataFile, timestamp) && ClassNameData != 0)
			{
				
					dataFile.seek(ClassNameData);
					byte[] ident = new byte[4];
					
					dataFile.readFully(ident);
					// Only a table tagged with the second identifier is loaded; anything else is
					// rebuilt.
					if (new String(ident).equals(classNameDataIdentifier))
					{
						objectIndex = new TreeMap();
						int numOfClasses = dataFile.readInt();
						for (int i = 0; i < numOfClasses; i++)
						{
							JClass j = new JClass(dataFile);
							objectIndex.put(j.name, j);
						}
						// Loaded data is final, so commit returns at once.
						isComplete = true; // so this class knows not to write
						// it out again
						return;
					}
			}
		}
		catch (Exception e)
		{
		}
		// Any failure above, including a missing file, ends here and the cache is rebuilt from
		// scratch.
		if (dataFile != null)
			dataFile.close();
		dataFile = new RandomAccessFile(imageName + ".jfod","rw");
		writeHeader(dataFile, timestamp);
		NamesOffset = dataFile.getFilePointer();
		// Zero placeholder for the class table offset, at NamesOffset; commit overwrites it.
		dataFile.writeLong(0);
		dataFile.writeLong(0);
		objectIndex = new TreeMap();
	}

	private boolean checkHeader(DataInput in, long timestamp)
			throws IOException
	{
		byte[] ident = new byte[4];
		in.readFully(ident);
		int version = in.readInt();
		long currentTimestamp = in.readLong();
		// Captured before the offset is read, so NamesOffset points at that header slot (4
		// identifier bytes + int + long = byte 16).
		NamesOffset = dataFile.getFilePointer();
		ClassNameData = in.readLong();

		if (!new String(ident).equals(dataFileIdentifier)
				|| version != VERSION || timestamp != currentTimestamp
				|| ClassNameData == 0)
		{
			return false;
		}
		return true;
	}
	
	private void writeHeader(DataOutput out, long timestamp)
	throws IOException
	{
		out.write(dataFileIdentifier.getBytes());
		out.writeInt(VERSION);
		out.writeLong(timestamp);
	}

	public void commit()
	{
		if (isComplete)
			return;
		try
		{
			dataFile.seek(NamesOffset);
			// The class table starts at the current end of file, after every instance record
			// written so far.
			dataFile.writeLong(dataFile.length());
			dataFile.seek(dataFile.length());
			dataFile.write(classNameDataIdentifier.getBytes());
			dataFile.writeInt(objectIndex.size());
			Object[] classNames = objectIndex.keySet().toArray();
			for (Object cName: classNames)
			{
				JClass cls = (JClass) objectIndex.get(cName);
				cls.write(dataFile);
			}
		}
		catch (Exception e)
		{
			System.err.println("JVMDF0001: Unable to write the NamesIndex file "
							+ e);
		}
		// Set even when writing failed, so a repeated commit does nothing.
		isComplete = true;
	}

	public int getInstanceCountForClass(String className)
	{
		int result = 0;
		JClass cls = getClass(className);
		if (cls != null)
			result = cls.count;
		return result;
	}

	public long getInstanceSizeForClass(String className)
	{
		long result = 0;
		JClass cls = getClass(className);
		if (cls != null)
			result = cls.totalSize / cls.count;
		return result;
	}

	private JClass getClass(String className)
	{
		return (DvNamesIndexFile.JClass) objectIndex.get(className.intern());
	}

	/*
	 * Given a name returns array with addresses that match 
	 */
	public long[] getInstancesForClass(String className)
	{
		
		JClass cls = getClass(className);
		// Unknown class names yield null, not an empty array.
		if (cls == null) return null;
		int listCount = cls.count;
		int index = 0;
		long[] result = new long[listCount];
		// Chains run newest first, so result[0] is the most recently written address.
		Iterator i = cls.getIterator();
		while (i.hasNext())
		{
			JInstance ji = (JInstance) i.next();
			result[index++] = ji.address; 
		}
		return result;
	}
	
	public long getInstancesForClass(String className, int idx, long skipToAddress, long[]instances)
	{
		Arrays.fill(instances, 0);
		JClass cls = getClass(className);
		if (cls == null) return 0;
		long numFound = 0;
		int len = instances.length;
		int listCount = cls.count;
		// With count 10, idx 0 and four slots, offset is 6: the six newest records are skipped and
		// slots 3 down to 0 get the records written fourth down to first, so instances[j] holds
		// the record written at position idx+j. With idx 8, offset is -2, only slots 1 and 0 are
		// filled and the rest stay zero.
		int offset = listCount - idx - len;
		Iterator i = cls.getIterator();
		while(offset > 0)
		{
			i.next();			
			offset--;
		}
		// idx must stay below the instance count; otherwise elem starts below zero and reading the
		// last filled slot below throws.
		for(int elem = instances.length - 1 + offset; i.hasNext() && elem >= 0;)
		{
			instances[elem--] = ((JInstance) i.next()).address;
		}
		// Returns the address in the highest filled slot, which is the most recently written of
		// the returned records.
		numFound = instances[instances.length - 1 + offset];
		
		return numFound;
	}

	public Vector getAllClassNames()
	{
		Vector v = new Vector(objectIndex.keySet()); // put the keys of the
		// names into a vector
		return v;
	}

	public Vector summary(int sortType, boolean sortUp)
	{
		// return a Vector of lines of summary info representing the class
		// instance information stored in this
		Vector v = new Vector(objectIndex.size());
		// one slot per class, so lines can be placed from either end
		v.setSize(objectIndex.size());
		int incr = 1;
		int arrayIndex = 0;
		if (!sortUp)
		{
			arrayIndex = objectIndex.size() - 1;
			incr = -1;
		}
		long totalSize = 0;
		long totalObjectCount = 0;
		// Zero is SORT_BY_NAME, which reuses the TreeMap's name order.
		if (sortType == 0) {
			Object[] classNames = objectIndex.keySet().toArray();
			for (Object cName : classNames) {
				JClass cls = (JClass) objectIndex.get(cName);
				v.set(arrayIndex, new String(cls.name + " : " + cls.count
						+ "   " + cls.totalSize + " bytes"));
				arrayIndex += incr;
				totalObjectCount += cls.count;
				totalSize += cls.totalSize;
			}
		} else {
			Iterator i = null;
			TreeSet ts = null;
			switch (sortType) {
			case SORT_BY_COUNT:
				// Ties on count are broken by name, so classes with equal counts are not merged by
				// the TreeSet.
				ts = new TreeSet(new CompareByCount());
				break;
			case SORT_BY_TOTAL_SIZE:
				ts = new TreeSet(new CompareByTotalSize());
				break;
			default:
				throw new IllegalArgumentException(
						"JVMDF005: Invalid sort criterion " + sortType);
			}

			for (Object jClass : objectIndex.values()) {
				JClass j = (JClass) jClass;
				ts.add(j);
				totalObjectCount += j.count;
				totalSize += j.totalSize;
			}
			i = ts.iterator();
			while (i.hasNext()) {
				JClass j = (JClass) i.next();
				v.set(arrayIndex, new String(j.name + " : " + j.count + "   "
						+ j.totalSize + " bytes"));
				arrayIndex += incr;
			}
		}
		// A blank line, then the totals line, follow the per-class lines.
		v.add("");
		v.add(new String("Total number of objects = " + totalObjectCount
				+ " Total byte count = " + totalSize));
		return v;
	}

	public boolean write(String className, long address, short type, long size)
	{
		JClass cls = getClass(className);
		if (cls == null)
		{
			cls = new JClass(className);
			objectIndex.put(cls.name, cls);
		}
		cls.count++;
		cls.totalSize += size;
		// The new record points at the class's previous first record (0 for the first one), which
		// makes each chain newest first.
		JInstance ji = new JInstance(address, cls.jinstance);
		try
		{
			// The record is written at the current file pointer, and its offset becomes the new
			// chain head.
			cls.jinstance = dataFile.getFilePointer();
			ji.write();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * One class entry; on disk it is an int name length, the name bytes in the default charset,
	 * then the chain head, the total size and the count.
	 */
	private class JClass
	{
		String name;

		long jinstance; // pointer to first JInstance in the linked list

		long totalSize;

		int count = 0;

		JClass(String name)
		{
			// Interned so lookups and map keys share one String instance per name.
			this.name = name.intern();
		}

		Iterator getIterator()
		{
			return new InstanceIterator(jinstance);
		}

		void write(DataOutput out) throws IOException
		{
			byte[] nameBytes = name.getBytes();
			out.writeInt(nameBytes.length);
			out.write(nameBytes);
			out.writeLong(jinstance);
			out.writeLong(totalSize);
			out.writeInt(count);
		}

		/**
		 * Reads exactly the layout that write produces, in the same order.
		 */
		JClass(DataInput out) throws IOException
		{
			byte[] nameBytes = new byte[out.readInt()];
			out.readFully(nameBytes);
			name = new String(nameBytes).intern();
			jinstance = out.readLong();
			totalSize = out.readLong();
			count = out.readInt();

		}
	}

	/**
	 * A 16-byte on-disk record: the object address, then the offset of the next record of the same
	 * class.
	 */
	private class JInstance
	{
		long address;

		/**
		 * Zero ends the chain; offset 0 holds the file header, so no record can live there.
		 */
		long nextRecord;

		JInstance(long a, long r)
		{
			address = a;
			nextRecord = r;
		}

		JInstance(long offset) throws IOException
		{
			dataFile.seek(offset);
			address = dataFile.readLong();
			nextRecord = dataFile.readLong();
		}

		private void write() throws IOException
		{
			dataFile.writeLong(address);
			dataFile.writeLong(nextRecord);
		}
	}

	private class InstanceIterator implements Iterator
	{

		JInstance ji;

		/**
		 * A read error at the starting offset leaves ji null, so the iterator is simply empty.
		 */
		InstanceIterator(long i)
		{

			try
			{
				ji = new JInstance(i);
			}
			catch (IOException e)
			{
				System.err.println("JVMDF002: Unable to read index data file. "
						+ e);
				ji = null;
			}
		}

		public boolean hasNext()
		{
			return ji != null;
		}

		/**
		 * Returns the current record and reads ahead one, so hasNext only has to test ji.
		 */
		public Object next()
		{
			Object o = ji;
			if (ji.nextRecord == 0)
			{
				ji = null;
			}
			else
				try
				{
					ji = new JInstance(ji.nextRecord);
				}
				catch (IOException e)
				{
					System.err
							.println("JVMDF003: Unable to read index data file. "
									+ e);
					ji = null;
				}
			return o;
		}

		public void remove()
		{
			throw new RuntimeException(
					"JVMDF004: No DvNamesIndex$InstanceIterator.remove method.");
		}
	}

	private class CompareByCount implements Comparator
	{

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2)
		{
			JClass j1, j2;
			j1 = (JClass) o1;
			j2 = (JClass) o2;
			int comparison = j1.count - j2.count;
			if (comparison != 0)
				return comparison;
			return j1.name.compareTo(j2.name);
		}

		public boolean equals(Object obj)
		{
			JClass cls2 = (JClass) obj;
			return compare(this, cls2) == 0;
		}
	}

	private class CompareByTotalSize implements Comparator
	{

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2)
		{
			JClass j1 = (JClass) o1;
			JClass j2 = (JClass) o2;

			// Long.compare avoids the overflow that subtracting two large long sizes could cause.
			int comparison = Long.compare(j1.totalSize, j2.totalSize);
			if (comparison != 0)
				return comparison;
			return j1.name.compareTo(j2.name);

		}

		public boolean equals(Object obj)
		{
			JClass cls2 = (JClass) obj;
			return compare(this, cls2) == 0;
		}

	}
}
