/*
 * Reads a class loader's shadow structure from a memory image and lists the classes that loader
 * holds. The first public call runs getData, which reads the loaded-class count and follows the
 * loader's Java object to the backing array of its classes vector. Classes are then listed either
 * from that array (ClassVectorIterator) or from the loader's 101-bucket class cache
 * (classCacheIterator). Read failures are mostly handed back as CorruptData elements inside the
 * returned iterator rather than thrown, and equality and hashing go through the wrapped
 * DataObject.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.imp.JavaClassLoaderEffigy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of class loader that looks for classes in buckets
 */

public class JavaClassLoaderProxyImpl implements JavaClassLoaderProxy {

	private DataObject myDataObject;
	private AddressSpaceProxy context;
	private DataObject classLoaderObject = null;
	private JavaObjectProxyImpl classesVectorObject = null;
	private JavaObjectProxyImpl classesArray = null;
	/**
	 * -1 marks that getData has not yet finished; afterwards it holds loadedCount, the upper bound
	 * for ClassVectorIterator.
	 */
	private long loadedClassesCount = -1;
	/**
	 * Filled once by findClass and never refreshed.
	 */
	private HashMap classLoaderHash = null;
	private JavaObjectProxyImpl classLoaderObjectProxy = null;
	
	public JavaClassLoaderProxyImpl (DataObject dataObject, 
				 AddressSpaceProxy proxy) {
		myDataObject = dataObject;
		context = proxy;
	}

	public JavaClassLoaderProxyImpl (long address, 
			 AddressSpaceProxy proxy) throws CorruptDataException {
		myDataObject = new DataObject(null, "ClassLoaderShadow", proxy);
		myDataObject.setAddress(address);
		context = proxy;		
	}
// initialise the data for this object...
	private void getData(AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException {
		// A zero loader address leaves classLoaderObject and classesArray null, which sends
		// getDefinedClasses to the cache buckets and makes getObject return null.
		long proxyAddress = myDataObject.getReader().getLong("(Long)loader");
		// If this read throws, the count stays -1, so the next public call runs getData again.
		loadedClassesCount = myDataObject.getReader().getLong("loadedCount");
		if (proxyAddress != 0) {
			classLoaderObject = new DataObject(null, "Hjava_lang_ClassLoader", context);
			classLoaderObject.setAddress(proxyAddress);
			// The loader's classes field points to a vector object, and its elementData field
			// gives the array that holds the classes.
			classesVectorObject = JavaObjectProxyImpl.getInstance(classLoaderObject.getReader().getLong("obj.(Long)classes").longValue(),context);
			Iterator fields = classesVectorObject.getFields();
			while (fields.hasNext()) {
				ObjectFieldProxyImpl field = (ObjectFieldProxyImpl) fields.next();
				// If the vector has no field named elementData, classesArray stays null, with the
				// same effect as a zero loader address.
				if (field.getName().equals("elementData")) {
					classesArray = JavaObjectProxyImpl.getInstance(((Long) field.getValue()).longValue(),context);
					break;
				}
			}
		}
	}
	
	/**
	 * Turns an array descriptor into readable text, one "Array of " per leading '['. For example,
	 * "[[I" gives "Array of Array of int", and "[Ljava/lang/String;" gives "Array of
	 * java/lang/String", with the 'L' and ';' stripped. Names that don't start with '[' and
	 * unknown element letters come back unchanged.
	 */
	private String decode(String classname) {
		if (classname.charAt(0) != '[')
			return classname;
		else {
			StringBuffer sb = new StringBuffer(classname.length() + 20);
			int i;
			
			for (i=0; classname.charAt(i)=='['; i++)
				sb.append("Array of ");
			try {
			switch (classname.charAt(i)) {
			case 'B':
				sb.append("byte");
				break;
			case 'C':
				sb.append("char");
				break;
			case 'D':
				sb.append("double");
				break;
			case 'F':
				sb.append("float");
				break;
			case 'I':
				sb.append("int");
				break;
			case 'J':
				sb.append("long");
				break;
			case 'L':
				sb.append(classname.substring(i+1, classname.length()-1));
				break;
			case 'S':
				sb.append("short");
				break;
			case 'Z':
				sb.append("boolean");
				break;
			default:
				return classname;
			}
			return sb.toString();
			} catch (Exception e) {
				// Conversion failures are reported by putting the exception text in front of the
				// original name.
				return e.toString()+classname;  // conversion error
			}
		}
	}
	
	public Iterator getDefinedClasses() {
		// If the read fails, the caller gets a one-element iterator holding the corrupt data.
		if (loadedClassesCount == -1) {
			try {
				getData(context);
			} catch (CorruptDataException e) {
				Vector features = new Vector();
				features.add(e.getCorruptData());
				return features.iterator();
			} catch (MemoryAccessException e) {
				Vector features = new Vector();
				features.add(new CorruptDataImpl(e.getPointer(), e.toString()));
				return features.iterator();
			}
			}
		// Falls back to the cache buckets when there is no elementData array; otherwise it walks
		// the vector's slots.
		if (classesArray==null) {
			try {
				return new classCacheIterator();
			} catch (CorruptDataException e) {
				Vector features = new Vector();
				features.add(e.getCorruptData());
				return features.iterator();
			} catch (MemoryAccessException e) {
				Vector features = new Vector();
				features.add(new CorruptDataImpl(e.getPointer(), e.toString()));
				return features.iterator();
			}
		}

		return new ClassVectorIterator();
	}

	/**
	 * On first use, builds a name-to-class map from the cache buckets, not from the vector.
	 * Corrupt entries and classes whose name can't be read are skipped. If two classes share a
	 * name, the later one replaces the earlier. Unknown names return null.
	 */
	public JavaClassProxy findClass(String classname) {
		if (classLoaderHash == null) {
			Iterator it = getCachedClasses();
			classLoaderHash = new HashMap();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof JavaClassProxy) {
					try {
						classLoaderHash.put(((JavaClassProxy)o).getName(), o);
					} catch (CorruptDataException e) {
					}
				}
			}
		}
		Object obj =  classLoaderHash.get(classname);
		return (JavaClassProxy)obj;
	}

	public Iterator getCachedClasses() {
		try {
			if (loadedClassesCount == -1) {
				getData(context);
			}
			return new classCacheIterator();
		} catch (CorruptDataException e) {
			Vector features = new Vector();
			features.add(e.getCorruptData());
			return features.iterator();
		} catch (MemoryAccessException e) {
			Vector features = new Vector();
			features.add(new CorruptDataImpl(e.getPointer(), e.toString()));
			return features.iterator();
		}				
	}

	/**
	 * Memory read failures are rethrown as CorruptDataException. The result is null whenever
	 * classesArray is null, even if a loader object exists.
	 */
	public JavaObjectProxy getObject() throws CorruptDataException {
		if (loadedClassesCount == -1) {
			try {
				getData(context);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage())); 
			}
		} 
		if (classesArray == null) return null;
		else {
			if (classLoaderObjectProxy == null) {
				try {
					classLoaderObjectProxy = JavaObjectProxyImpl.getInstance(classLoaderObject.getAddress(), context);
				} catch (MemoryAccessException e) {
					throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage())); 
				}
			}
			return classLoaderObjectProxy;
		}
 	}

	/**
	 * Walks slots 0 to loadedClassesCount-1 of the elementData array and skips zero slots. The
	 * next class address is fetched ahead of time, so hasNext only has to test it.
	 */
	private final class ClassVectorIterator implements Iterator {

		int currentEntry;
		long currentReference = 0;
		
		ClassVectorIterator() {
			currentEntry = 0;
			findNextReference();
		}
		
		private void  findNextReference() {
			currentReference = 0;
			while (currentEntry < loadedClassesCount) {
				try {
					// Slot address is the array's data address plus index times word size; with
					// 8-byte words, entry 3 is at data+24.
					currentReference = context.readPointer(classesArray.getDataAddress() + currentEntry*context.getWordLength().size);
					if (currentReference != 0) break;
					currentEntry++;
				} catch (MemoryAccessException e) {
					// A failed read ends the walk by moving the index to the bound.
					// currentReference is still 0, so hasNext turns false.
					currentEntry = (int)loadedClassesCount;
				}
			}
		}
		
		public boolean hasNext() {
			return currentReference != 0;
		}

		/**
		 * Returns null when exhausted instead of throwing. It moves past the current slot before
		 * looking ahead for the next one.
		 */
		public Object next() {
			Object result = null;
			if (hasNext()) {
				long lookahead = currentReference;
				try {
					result = new JavaClassProxyImpl(lookahead,context);
				} catch (CorruptDataException e) {
					result = e.getCorruptData();
				}
				currentEntry++;
				findNextReference();
				return result;
			} else {
				return null;
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
	
	/**
	 * Starts at the cache's utf8_bucket word and scans 101 word-sized bucket heads. Each head
	 * leads a chain of ClassCacheEntry records joined by next, and each record's cb field is a
	 * class address. The bucket position, current entry and prefetched class address are kept
	 * between calls.
	 */
	private final class classCacheIterator implements Iterator {
	    DataObject classCacheEntryDO;
		private static final int LOADER_CACHE_TABLE_SIZE=101;
		
		private int bucketNumber = 0;
		private long bucketAddress = 0;
		private long cceAddress = 0;
		private long currentReference = 0;
		
		public  classCacheIterator () throws CorruptDataException, MemoryAccessException {
		    classCacheEntryDO = new DataObject(null,"ClassCacheEntry", context);
		    long utf8BucketAddress = myDataObject.getReader().getLong("cache.(Long)utf8_bucket");
		    bucketAddress = utf8BucketAddress;
			getNextNonEmptyBucket();
			getNextReference();
		}
		
		/**
		 * Moves forward from the current bucket until it finds a nonzero head. A memory error
		 * marks every bucket as consumed and ends iteration.
		 */
		private void getNextNonEmptyBucket() {
			while (bucketNumber < LOADER_CACHE_TABLE_SIZE) {
				try {
				    cceAddress = context.readPointer(bucketAddress);
					if (cceAddress != 0) return;
				} catch (MemoryAccessException e) {
					cceAddress = 0;
					bucketNumber = LOADER_CACHE_TABLE_SIZE;
					currentReference = 0;
					return;
				}					
				nextBucket();
			}				
		}
		private void nextBucket() {
			bucketNumber++;
			bucketAddress += context.getWordLength().size;
		}
		private void getNextCce() throws CorruptDataException, MemoryAccessException {
		    // Reads next from whatever entry classCacheEntryDO is positioned at, so
		    // getNextReference must have set its address to cceAddress first.
		    cceAddress = classCacheEntryDO.getReader().getLong("(Long)next");
			if (cceAddress != 0) return;
			nextBucket();
			getNextNonEmptyBucket();
		}
		/**
		 * Skips entries whose cb is zero. When the buckets run out, currentReference is left at 0.
		 */
		private void getNextReference() throws CorruptDataException, MemoryAccessException {
			currentReference = 0;
			while (bucketNumber < LOADER_CACHE_TABLE_SIZE) {
				classCacheEntryDO.setAddress(cceAddress);
				currentReference = classCacheEntryDO.getReader().getLong("(Long)cb");   // reference= address of a JClass
				if (currentReference != 0) return;
				getNextCce();
			}
			// no more references found
			return;
		}
		public boolean hasNext() {
			return currentReference != 0;
		}

		/**
		 * Saves the prefetched address, then moves to the following entry before building the
		 * proxy. A failure while moving forward turns this result into corrupt data.
		 */
		public Object next() {
			Object result = null;
			long lookahead = currentReference;
			try {
			    getNextCce();
				getNextReference();
				result = new JavaClassProxyImpl(lookahead,context);
			} catch (CorruptDataException e) {
				result = e.getCorruptData();
			} catch (MemoryAccessException e) {
				result = new CorruptDataImpl(e.getPointer(), e.toString());
			}
			return result;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	public int hashCode() {
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof JavaClassLoaderEffigy) {
			// A JavaClassLoaderEffigy is unwrapped to its proxy, so a wrapper and the bare proxy
			// compare equal when they share a DataObject, which matches hashCode.
			return ((JavaClassLoaderProxyImpl)((JavaClassLoaderEffigy)obj).getProxy()).myDataObject.equals(myDataObject);
		} else if (obj instanceof JavaClassLoaderProxyImpl) {
			return ((JavaClassLoaderProxyImpl)obj).myDataObject.equals(myDataObject);
		} else {
			return false;
		}
	}	
}
