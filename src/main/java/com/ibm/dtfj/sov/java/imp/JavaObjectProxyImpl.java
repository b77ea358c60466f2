package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.imp.JavaObjectEffigy;
import com.ibm.dtfj.sov.java.ArrayAccessor;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;
import java.util.Vector;

/**
 * Wraps one heap object in a dump. The olink word sits one word before the object, the method
 * table (or array length) at the object, and locknflags one word after it. With WORD_LENGTH 8 and
 * the object at 0x1000, these are at 0xFF8, 0x1000 and 0x1008, and data starts at 0x1010.
 */
public class JavaObjectProxyImpl implements JavaObjectProxy
{
	private long olinkAddress;
	private long objectAddress;
	private long methodTableAddress;			/* Contents can either be the length of an array or address of a method table */
	private long classBlockAddress;
	private long olink;
	private int locknflags;
	private int objectType = 0;				/* Used to distinguish class, array of objects or array of primitives */
	static long WORD_LENGTH;
	AddressSpaceProxy context=null;
	private boolean GCedHeap;                   // TRUE if this object is in the GCed heap

	private static final long OBJECTGRAIN = 8;
	private static final long OLINK_IsSwapped = (long)0x1;                // bit 0 of OLink
	private static final long OLINK_IsDosed = (long)0x2;                  // bit 1 of OLink
	private static final long OLINK_IsPinned = (long)0x4;                 // bit 2 of OLink
	private static long OLINK_IsContendedFor = 0;           // bit 30 (word length 4) or bit 62 (word length 8)
	private static long OLINK_IsHashed = 0;                // bit 31 (word length 4) or bit 63 (word length 8)
	
	private static long OLINK_LenMask = 0;
	
	// locknflags bitfield structure parameters
	private static final long flatLockMask = 0xFFFFFFFFFFFFFF00L;		// bits 8 to 31 of LockNFlags
	private static final long monitorMask = 0x7FFFFF00L;		// mask to get monitor number when locked (bits 8 to 30)
	private static final long threadMask = 0x7FFF0000L;			// mask to get thread when flat locked (bits 16 to 30)
	private static final long countMask = 0x0000FF00L;			// mask to get count and contention from locknflags. bits 8 to 15.
	private static final long shapeMask = 0xFFFFFFFF80000000L;			// mask to get shape bit from LockNFlags (bit 31)
	private static final long isHashedAndMoved = 0x4L;			// mask to isolate bits that describe hash state of object (bit 2).
	private static final long isArrayMask = 0x2L;				// mask to isolate bit that describes whether or not object is an array (bit 1).
	
	/**
	 * objectType is bits 3 to 7 of locknflags, range 0 to 31. For locknflags 0x2A, bit 1 is set,
	 * so the object is an array, and (0x2A & 0xFF) >> 3 = 5 = T_CHAR.
	 */
	private static final long typeMask = 0xFF;
	private static final long typeShift = 3;
	private static final long threadShift = 16;
	private static final long countShift = 8;
	private static final long monitorShift = 8;
	
//	Hard coded type constants
	private static final int T_TMASK	=		0x1C;	/*  1 1100 , type mask */
	private static final int T_LMASK	=		0x03;	/* 11 , length mask */
	private static final int T_LSIZE	=		2;		/* number of length bits */
	private static int N_TYPECODES =      	64;     /* number of types we can have */

	private static String[] typeCodeDescriptions = new String[N_TYPECODES];

	private static final int T_NORMAL_OBJECT = 0;

	private static int T_MKTYPE(int tcode, int len) { return (((tcode) & T_TMASK) | ((len) & T_LMASK)); }

//	generic types
	private static final int T_CLASS 		=		(0 + T_LSIZE);
	private static final int T_BOOLEAN		=		(2 + T_LSIZE);
	/**
	 * T_FLOATING shares code 4 with T_BOOLEAN, so it is only used as a base for T_MKTYPE. T_UBYTE
	 * equals T_UINTEGER.
	 */
	private static final int T_FLOATING		=		T_BOOLEAN;
	private static final int T_CHAR			=		(3 + T_LSIZE);
	private static final int T_INTEGER		=		8;
	private static final int T_UINTEGER		=		12;

//	for the different arrays, we have to use the patterns for the size for the floating/integer ones
	private static final int T_FLOAT		=		T_MKTYPE(T_FLOATING , 2);
	private static final int T_DOUBLE		=		T_MKTYPE(T_FLOATING , 3);
	private static final int T_BYTE			=		T_MKTYPE(T_INTEGER , 0);
	private static final int T_UBYTE		=		T_MKTYPE(T_UINTEGER , 0);
	private static final int T_SHORT		=		T_MKTYPE(T_INTEGER , 1); 
	private static final int T_INT			=		T_MKTYPE(T_INTEGER , 2);
	private static final int T_LONG			=		T_MKTYPE(T_INTEGER , 3); 

	DataObject classBlockDO=null;
	int sharedClassId;

	private JavaClassProxy syntheticArrayClass=null;				// construct if required

//	we must remember the last AddressSpace we checked for from
//	this is because we can only have one JavaRuntime - or this bit of the code must cope with it if we get two. The only problem is that it represents a misuse of the APIs and reflects an invalid image.
	private static AddressSpaceProxy lastContext=null;
	private static JavaRuntimeProxyImpl jvm=null;
	private JavaRuntimeProxyImpl jvmProxyImpl;
	private boolean isClass=false;
	JavaClassProxyImpl thisAsClass=null;				// once we generate a JavaClass, we must use it all the way...
	private Vector sections=null;

	// must only do this on creation of an HeapOject and then we can skip the checks thereafter
	private static void initStatics(AddressSpaceProxy context)
	{
		if (lastContext!=null)
			if (context==lastContext)
				return;	// no need to reassign values - one context cannot change

		WORD_LENGTH = context.getWordLength().size;
		// wordlengths for 4 or 8 byte only
		OLINK_IsHashed = 1L << ((int)(WORD_LENGTH * 8)) - 1;
		OLINK_IsContendedFor = 1L << ((int)(WORD_LENGTH * 8)) - 2;
		// Clearing the two top flag bits and the low three flag bits leaves the chunk length that
		// getSize reads.
		OLINK_LenMask = ~(OLINK_IsHashed | OLINK_IsContendedFor | 7);

		jvm  = (JavaRuntimeProxyImpl)context.getJavaRuntimeProxy();
	}



	/**
	 * Factory method for creating instances of JavaObjectProxyImpl
	 * @param heapObjectAddr
	 * @param context
	 * @return
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public static JavaObjectProxyImpl getInstance(long heapObjectAddr, AddressSpaceProxy context)
	throws MemoryAccessException, CorruptDataException
	{
		initStatics(context);		
		// The chunk starts at the olink word, one word before the object, so liveness is tested
		// there. Objects that pass are treated as in the GCed heap.
		long contractAddr = heapObjectAddr - WORD_LENGTH;
		if (jvm.isLiveChunk(contractAddr)) {
			return getInstance(heapObjectAddr, context, true);
		} else {
			throw new MemoryAccessException(
				(ImagePointer)Effigy.create("ImagePointerEffigy",
						new ImagePointerProxy(heapObjectAddr, context),
						context, context.getPlatformName()),
				"Invalid object address" );
		}
	}

	/**
	 * Create method for use when JavaObjectProxyImpl is constructed from a JavaObject
	 * @param heapObjectAddr
	 * @param context
	 * @param GCedHeap
	 * @return
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	public static JavaObjectProxyImpl getInstance(long heapObjectAddr, AddressSpaceProxy context, boolean GCedHeap ) throws MemoryAccessException, CorruptDataException
	{
		initStatics(context);
		return new JavaObjectProxyImpl(heapObjectAddr, context, GCedHeap);
	}

	
	/**
	 * Private constructor. Use the static factory methods instead.
	 * @param heapObjectAddr
	 * @param context
	 * @param fromHeap
	 * @throws MemoryAccessException
	 * @throws CorruptDataException
	 */
	private JavaObjectProxyImpl( long heapObjectAddr, AddressSpaceProxy context, boolean fromHeap ) throws MemoryAccessException, CorruptDataException
	{
//		fill an array with descriptors of data types for printing for the heap dump
		typeCodeDescriptions[T_NORMAL_OBJECT]="T_NORMAL_OBJECT"; // class or plain object
		typeCodeDescriptions[1]="T_XXUNUSEDXX1";
		typeCodeDescriptions[T_CLASS]="T_CLASS"; // class object (in the class heap)
		typeCodeDescriptions[T_BOOLEAN]="T_BOOLEAN";
		typeCodeDescriptions[T_CHAR]="T_CHAR";
		// T_FLOATING, T_INTEGER and T_UINTEGER are skipped as duplicates
		typeCodeDescriptions[T_FLOAT]="T_FLOAT";
		typeCodeDescriptions[T_DOUBLE]="T_DOUBLE";
		typeCodeDescriptions[T_BYTE]="T_BYTE";
		typeCodeDescriptions[T_UBYTE]="T_UBYTE";
		typeCodeDescriptions[T_SHORT]="T_SHORT";
		typeCodeDescriptions[T_INT]="T_INT";
		typeCodeDescriptions[T_LONG]="T_LONG";
		typeCodeDescriptions[16]="T_XXUNUSEDXX2";
		typeCodeDescriptions[17]="T_VOID";
		typeCodeDescriptions[18]="T_FUNC";
		typeCodeDescriptions[19]="T_UNKNOWN";
		typeCodeDescriptions[20]="T_ERROR";

		classBlockDO=null;
		syntheticArrayClass=null;
		isClass=false;
		thisAsClass=null;
		sections = null;
		initializeHeapObject(heapObjectAddr, context, fromHeap);
	}


	/**
	 * Get all the information we need about the object and the class.
	 */
	private void initializeHeapObject( long heapObjectAddr, AddressSpaceProxy context, boolean fromHeap ) throws MemoryAccessException, CorruptDataException
	{

		GCedHeap = fromHeap;
		
		//	Note that we should initialise the data type since the structure with
//		have to be destroyed and reallocated as required			
		if (classBlockDO==null)
			classBlockDO = new DataObject(null, "Hjava_lang_Class", context);
		
		this.context = context;
		jvmProxyImpl = (JavaRuntimeProxyImpl)context.getJavaRuntimeProxy();
		initStatics(context);
		
//    	Get the objectAddress, the olink, the method table (or array size) and the locknflags
    	this.objectAddress = heapObjectAddr;
        this.olinkAddress = (heapObjectAddr - WORD_LENGTH);
        this.olink = context.readPointer(olinkAddress);
        this.methodTableAddress = context.readPointer(heapObjectAddr);
        // locknflags is read as 32 bits, even when WORD_LENGTH is 8.
        this.locknflags = (int)context.readInt((heapObjectAddr + WORD_LENGTH));
        
        objectType = (int)((locknflags & typeMask) >> typeShift);	//	Get the object type (Class/Array of Objects/Array of Primitives)
		if (isArray())		//	Deal with normal Java Arrays
        {
			if( objectType == T_CLASS ) { // this is an array of non-primitive
				// methodTableAddress is really size so get class from methodTableAddress + 2
		        // climb to the next machineword past the header 
				classBlockAddress = context.readPointer( objectAddress + WORD_LENGTH * (2 + methodTableAddress) );
				classBlockDO.setAddress(classBlockAddress);
				// The element class address is kept because classBlockDO is re-pointed below.
				long componentClassAddress = classBlockAddress;
				// the class of the array may be recorded in the element class, otherwise it has to be worked out
                long cbArrayOf=classBlockDO.getReader().getlong("obj.(long)array_of_me");

				// A zero array_of_me means the element class records no array class. The array's
				// signature name is then built and looked up through the element class's loader.
				if (cbArrayOf==0) {
					JavaClassProxyImpl jc = new JavaClassProxyImpl(classBlockDO, context);
					JavaClassLoaderProxyImpl jclp = new JavaClassLoaderProxyImpl(jc.getClassLoader(), context);
					String cname = classBlockDO.getReader().getString("obj.name");
					String clznm;

					// "java/lang/String" becomes "[Ljava/lang/String;" and "[I" becomes "[[I". An
					// empty name throws here.
					if (cname.charAt(0)=='[') {
						clznm = "["+cname;
					} else {
						clznm = "[L"+cname+";";
					}

					JavaClassProxyImpl jca = (JavaClassProxyImpl)jclp.findClass(clznm);
					if (jca!=null) {
						classBlockAddress = jca.getCBAddress();
						classBlockDO.setAddress(classBlockAddress);
					} else {
						// No loaded array class was found. The class address stays 0, and
						// getJavaClass returns this synthetic class built from the element class
						// instead.
						classBlockAddress = 0;
						syntheticArrayClass = new SyntheticArrayClassProxyImpl(clznm, new JavaClassProxyImpl(componentClassAddress, context),context);
					}
				} else {
					classBlockAddress = cbArrayOf;
					classBlockDO.setAddress(classBlockAddress);
				}
			} else {	// this is an array of primitive

				// pANumber selects the runtime's primitive array class, numbered 1 to 8 in this
				// order. Types with no match, such as T_UBYTE, pass 0.
				long pANumber=0;
				// handle arrays of primitive
				if ( objectType == T_BOOLEAN )
					pANumber = 1;
				else if ( objectType == T_BYTE )  		//  Array of bytes
					pANumber = 2;
				else if( objectType == T_CHAR )  	// array of char
					pANumber = 3;
				else if( objectType == T_SHORT )  	// array of shorts
					pANumber = 4;
				else if( objectType == T_INT ) 	//  Array of ints
					pANumber = 5;
				else if( objectType == T_LONG )  	//  Array of longs
					pANumber = 6;
				else if( objectType == T_FLOAT ) 	//  Array of floats
					pANumber = 7;
				else if( objectType == T_DOUBLE )
					pANumber = 8;
				else
					pANumber = 0;

				classBlockAddress = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).getPrimitiveArray(pANumber);
			}
			classBlockDO.setAddress(classBlockAddress);
        }
		else {
//			A plain object or an instance of java/lang/Class:
//			the name of its class tells which
            if (objectType == T_NORMAL_OBJECT) {
               // The class block pointer is read 8 bytes past the method table address, whatever
               // WORD_LENGTH is. Non-array objects with any other type code leave
               // classBlockAddress at 0 and classBlockDO unaddressed.
               classBlockAddress  = methodTableAddress+8;
               classBlockAddress = context.readPointer(classBlockAddress);

               classBlockDO.setAddress(classBlockAddress); 
               if (classBlockDO.getReader().getString("obj.name").equals("java/lang/Class"))
               	isClass = true;

               sharedClassId = classBlockDO.getReader().getInteger("obj.shared_class_id");
            }
        }
	}

	/**
	 * Tells us if the Java object is really an array.
	 * @return
	 * @throws CorruptDataException
	 */
	public boolean isArray() throws CorruptDataException {
		return ((locknflags & isArrayMask) == isArrayMask);
	}

	
	/**
	 * see JavaObject
	 */
	public void arraycopy(int srcPos, Object dst, int dstPos, int len) throws CorruptDataException, MemoryAccessException 
	{
//		Do parameter checks
		if ((srcPos + len) > getArraySize()) {
			throw new IndexOutOfBoundsException();
		}

//		 Source is an array
		Object detectProb = null;		//	Used to detect illegal destination array
		if( isArray() ) {
			ArrayAccessor accessor = null;
			
//			 Try to getArrayAccessor
			try {
				accessor = getArrayAccessor();
			} catch(UnsupportedOperationException e) {
				throw new IllegalArgumentException("Source is an unrecognized array type - " + objectType);
			}
			
			//	Source is an array of objects
			if( objectType == T_CLASS ) {
				// The destination must be an array of exactly the matching Java type. The accessor
				// boxes bytes, shorts, ints and longs as Long, chars as Character and booleans as
				// Boolean, and the casts below rely on that.
				if( !(dst instanceof JavaObject[]) ) {
					throw new IllegalArgumentException();
				}
				// Check destination array is long enough
				else if( ((JavaObject[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				
				//	Contents of object array are pointers to Objects
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					//	Get next element and create a JavaObject
					long tmpAddr = ((Long)accessor.getElement(i)).longValue();
					JavaObject data = null;
					// A zero element becomes null. A nonzero one goes through the live-chunk
					// check, so a reference to a dead chunk throws partway through, after earlier
					// entries are already written.
					if( tmpAddr != 0 )
						data = (JavaObject)Effigy.create("JavaObjectEffigy", 
								JavaObjectProxyImpl.getInstance( tmpAddr, context), context, context.getPlatformName());
					((JavaObject[])dst)[dstPos] = data;
					dstPos++;
				}
			}
			//	dst is a float array
			else if( objectType == T_FLOAT ) {
				if( !(dst instanceof float[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((float[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((float[])dst)[dstPos] = ((Number)accessor.getElement(i)).floatValue();
					dstPos++;
				}
			}
			//	dst is a double array
			else if( objectType == T_DOUBLE ) {
				if( !(dst instanceof double[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((double[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((double[])dst)[dstPos] = ((Double)accessor.getElement(i)).doubleValue();
					dstPos++;
				}
			}
			//	dst is a byte array
			else if( objectType == T_BYTE ) {
				if( !(dst instanceof byte[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((byte[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((byte[])dst)[dstPos] = ((Number)accessor.getElement(i)).byteValue();
					dstPos++;
				}
			}
			//	dst is a short array
			else if( objectType == T_SHORT ) {
				if( !(dst instanceof short[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((short[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((short[])dst)[dstPos] = ((Number)accessor.getElement(i)).shortValue();
					dstPos++;
				}
			}
			//	dst is a char array
			else if( objectType == T_CHAR ) {
				if( !(dst instanceof char[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((char[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((char[])dst)[dstPos] = ((Character)accessor.getElement(i)).charValue();
					dstPos++;
				}
			}
			//	dst is an int array
			else if( objectType == T_INT ) {
				if( !(dst instanceof int[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((int[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((int[])dst)[dstPos] = ((Number)accessor.getElement(i)).intValue();
					dstPos++;
				}
			}
			//	dst is a boolean array
			else if( objectType == T_BOOLEAN ) {
				if( !(dst instanceof boolean[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((boolean[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((boolean[])dst)[dstPos] = ((Boolean)accessor.getElement(i)).booleanValue();
					dstPos++;
				}
			}
			//	dst is a long array
			else if( objectType == T_LONG ) {
				if( !(dst instanceof long[]) ) {
					throw new IllegalArgumentException();
				}
				else if( ((long[])dst).length < (dstPos + len) ) {
					throw new IndexOutOfBoundsException();
				}
				for( int i = srcPos; i < (srcPos + len); i++ ) {
					((long[])dst)[dstPos] = ((Long)accessor.getElement(i)).longValue();
					dstPos++;
				}
			}
		}
		// Source is not an array
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * see JavaObject
	 */
	public boolean isClass()
	{
		return isClass;
	}

	/**
	 * see JavaObject
	 */
	public long getAddress()
	{
		return objectAddress;
	}

	/**
	 * see JavaObject
	 */
	public ImagePointerProxy getID()
	{
		return new ImagePointerProxy(objectAddress, context);
	}

	/**
	 * see JavaObject
	 */
	public long getDataAddress()
	{
		// Data follows two header words: the method table or length, then locknflags.
		return objectAddress + (WORD_LENGTH * 2L);
	}

	/**
	 * see JavaObject
	 */
	public String getHeapAttributes() throws CorruptDataException
	{
		StringBuffer attributes = new StringBuffer(128);

		if( isMarked() ) attributes.append("Marked ");
		if( isHashed() ) {
			attributes.append("Hashed");
			if( isMoved() ) attributes.append("&Moved ");
			else attributes.append(" ");
		}
		if( isDosed() ) attributes.append("Dosed ");
		if( isPinned() ) attributes.append("Pinned ");
		if( isSwapped() ) attributes.append("Swapped ");

		// if an array, print number of elements
		if( isArray() ) {
			attributes.append("ArrayOf");
			if( objectType == T_CLASS ) attributes.append("Object ");
			else attributes.append("Primitive ");
			attributes.append("ArraySize=" + methodTableAddress + " ");
		}
		// else print the className
		else if( objectType == T_NORMAL_OBJECT ) {
			attributes.append("className= " + this.getClassName() + " ");
		}


	     //  Append TypeCode 
	     if ( objectType < N_TYPECODES && typeCodeDescriptions[objectType] != null  ){
	    	 attributes.append("Type= " + typeCodeDescriptions[objectType] + " ");
	     } else {
	    	 attributes.append("Type=" + objectType + " ");
	     }
		
		return attributes.toString();
	}

	/**
	 * see JavaObject
	 */
	public boolean isPinned()
	{
		return ((olink & OLINK_IsPinned) != 0);
	}

	/**
	 * see JavaObject
	 */
	public boolean isDosed()
	{
		return ((olink & OLINK_IsDosed) != 0);
	}

	/**
	 * see JavaObject
	 */
	public boolean isSwapped()
	{
		return ((olink & OLINK_IsSwapped) != 0);
	}

	/**
	 * see JavaObject
	 */
	public boolean isHashed()
	{
		return ((olink & OLINK_IsHashed) != 0);
	}

	/**
	 * see JavaObject
	 */
	public boolean isMoved()
	{
//		it is only moved if it has been hashed, if not the bit can mean something different
		if (isHashed())
			return ((locknflags & isHashedAndMoved) != 0);
		return false;
	}

	/**
	 * see JavaObject
	 */
	public boolean isMarked() throws CorruptDataException
	{
		// Mark state is looked up only for objects in the GCed heap. All others report unmarked.
		if( GCedHeap ) {
			if (context.getJavaRuntimeProxy().isMarkedChunk(olinkAddress))
				return true;
		}
		return false;
	}

	/**
	 * see JavaObject
	 */
	public String getClassName() throws CorruptDataException
	{
		try {
			// The pointer and message are kept when MemoryAccessException is turned into
			// CorruptDataException.
			return classBlockDO.getReader().getString("obj.name");
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}

	/**
	 * see JavaObject
	 */
	public String getLockAttributes()
	{
		StringBuffer attributes = new StringBuffer(128);
		int flatThread,flatCount,k;

		if( isContendedFor() )
			attributes.append("Contended ");
		if( isUninflated() ) {
			flatThread = getFlatThread();
			if( flatThread != 0 ) {
				// For locknflags 0x00030500 with bit 31 clear, the thread is 3 and the count is 5.
				flatCount = (int) (locknflags & countMask) >> (int) countShift;
				attributes.append("FlatLocked ");
				attributes.append("FlatThread=" + flatThread + " ");
				attributes.append("FlatCount=" + flatCount + " ");
			}
		}
		else {
			k = (int) (locknflags & monitorMask) >> (int) monitorShift;
			if( k != 0 ) {
				attributes.append("InflatedLocked ");
				attributes.append("MonitorIndex=" + k + " ");
			}
		}
		return attributes.toString();
	}

	/**
	 * see JavaObject
	 */
	public boolean isContendedFor()
	{
		return ((olink & OLINK_IsContendedFor) != 0);
	}

	/**
	 * see JavaObject
	 */
	public boolean isFlatLocked()
	{
		// True only when the shape bit is clear and the thread field is nonzero.
		if(getFlatThread() != 0 )
			return true;

		return false;
	}

	/**
	 * see JavaObject
	 */
	public boolean isInflatedLocked()
	{
		if( ! isUninflated() ) {
			int k;
			k = (int) (locknflags & monitorMask) >> (int) monitorShift;
			if( k != 0 ) return true;
		}
		return false;
	}

	/**
	 * Returns the flat lock thread if object flat locked, otherwise 0
	 * @return
	 */
	int getFlatThread()
	{
		if( isUninflated() )
			return (int) (locknflags & threadMask) >> (int) threadShift;
		return 0;
	}

	/**
	 * Checks that the shape bit (bit 31) of the locknflags is clear.
	 * @return
	 */
	private boolean isUninflated()
	{
		// locknflags is an int, so widening it to long sign-extends it, and this mask is nonzero
		// exactly when bit 31 is set.
		if((locknflags & shapeMask) == 0) {
			return true;
		}
		return false;
	}

	public long getClassAddress()
	{
		return classBlockAddress;
	}

	/**
	 * see JavaObject
	 */
	public int getArraySize() throws IllegalArgumentException, CorruptDataException {
//		Make sure we can only read the size of objects that are arrays
		if( ! isArray() ) {
			throw new IllegalArgumentException("The current object is not an array");
		}
		// For arrays, the word read into methodTableAddress is the length, cut to int here.
		return (int) methodTableAddress;
	}

	/**
	 * see JavaObject
	 */
	public Iterator getFields()	throws CorruptDataException {
		// Arrays have no fields. A java/lang/Class instance is iterated through its class view.
		if (isArray())
			return new NullIterator();
		if (isClass())
			return new FieldIterator((JavaClassProxyImpl)getJavaClass());
		
		return new FieldIterator(this);
	}

	/**
	 * see JavaObject
	 */
	public JavaClassProxy getJavaClass() throws CorruptDataException {

		if (syntheticArrayClass!=null)
		{
			return syntheticArrayClass;
		}
		// Created lazily and reused, so callers get the same class proxy each time.
		if (thisAsClass==null)
		{
			thisAsClass = new JavaClassProxyImpl(classBlockDO, context);
		}
		return thisAsClass;
	}

	/**
	 * Not to be called directly - derived from the array type analysis
	 */
	public ArrayAccessor getArrayAccessor() throws UnsupportedOperationException
	{
		// A new accessor is made on each call. Its constructor throws
		// UnsupportedOperationException for unrecognised types, which arraycopy turns into
		// IllegalArgumentException.
		ArrayAccessor ArrayMembers = new ArrayAccessorImpl();
		return ArrayMembers;
	}

	/*
	 * @return hashcode
	 */
	public long getHashcode() throws DataUnavailable, CorruptDataException
	{
		long answer;

		// When the object is hashed and moved, the hash is kept in the last 4 bytes of the
		// chunk, which starts one word before the object. For a chunk of 0x20 bytes, WORD_LENGTH 8
		// and the object at 0x1000, the hash is at 0x1000 - 8 + 0x20 - 4 = 0x1014. Otherwise the
		// hash comes from the address. Both results pass through MANGLE.
		if( isMoved() ) {
			try {
				answer = jvmProxyImpl.MANGLE((int) context.readInt(objectAddress - WORD_LENGTH + HeapChunk.olinkLen(olinkAddress, context) - 4));
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		}
		/*  Not moved: derive the hash from the object address  */
		else {
			answer = jvmProxyImpl.MANGLE(jvmProxyImpl.Handle2Hash(objectAddress));
		}
		return answer;
	}
	
	/*
	 * @return hashcode
	 */
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException
	{
		// A hash counts as persistent only when the olink hashed bit is set.
		if( ! isHashed() ) {
			throw new DataUnavailable("Object's hashcode is not persistent."); 
		}
		else return getHashcode();
	}

	long getMethodTableAddress()
	{
		return methodTableAddress;
	}

	public AddressSpaceProxy getContext()
	{
		return context;
	}

	int getLocknflags()
	{
		return locknflags;
	}
	
	public long getSize()
	{
		// -1 means the chunk is not in a TLH, so the length is taken from the olink.
		long result=jvmProxyImpl.tlhChunkLength(olinkAddress);
		// chunk is not alleged to be a tlh, so get size from OLink
  	 	if( result == -1 ) { 
			result = (olink & OLINK_LenMask);
        }
  	 	return result;
	}

	
	
	private Vector getVectorOfSections() {
		if (sections == null) {
			sections = new Vector();
			// Built once, as a single section starting at the object address and covering getSize
			// bytes.
			sections.add(new ImageSectionImpl(context, objectAddress,getSize(),null,false,false,false,false));		
		}
		return sections;
	}
	
	public Iterator getSections() {
		return getVectorOfSections().iterator();
	}

	/**
	 * Only JavaObjectEffigy wrappers can compare equal, by context and address. A bare
	 * JavaObjectProxyImpl never equals this.
	 */
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof JavaObjectEffigy) {
			JavaObjectEffigy jo = (JavaObjectEffigy)other;
			result = context.equals(((JavaObjectProxyImpl)jo.getProxy()).context) && objectAddress == ((JavaObjectProxyImpl)jo.getProxy()).objectAddress;        
		}
		return result;
	}

	public int hashCode() {
		// This combines the context hash with the low 32 bits of the address, which agrees with
		// equals.
		return context.hashCode() ^ (int)objectAddress;
	}

	/**
	 * see JavaObject
	 */
	public JavaClassProxy getJavaObjectClass() throws CorruptDataException
	{
		if (!isClass()) {
			throw new IllegalArgumentException("Tried to get JavaClass from JavaObject that was not of type java/lang/Class."); 
		} else {
			// A java/lang/Class instance's own address is used as the class address.
			return new JavaClassProxyImpl(objectAddress, context);
		}
	}


	/**
	 * Implementation of ArrayAccessor
	 */
	class ArrayAccessorImpl implements ArrayAccessor {
		int elementSize = 0;

		ArrayAccessorImpl() {
			// Booleans take 4 bytes each and are read as ints.
			if( objectType == T_CLASS ) elementSize = (int) WORD_LENGTH;
			else if( objectType == T_FLOAT ) elementSize = 4;
			else if( objectType == T_DOUBLE ) elementSize = 8;
			else if( objectType == T_BYTE ) elementSize = 1;
			else if( objectType == T_UBYTE ) elementSize = 1;
			else if( objectType == T_SHORT ) elementSize = 2;
			else if( objectType == T_CHAR ) elementSize = 2;
			else if( objectType == T_INT ) elementSize = 4;
			else if( objectType == T_BOOLEAN ) elementSize = 4;
			else if( objectType == T_LONG ) elementSize = 8;
			else throw new UnsupportedOperationException("Unrecognized array type - " + objectType);
		}
			
		public Object getElement(int elementNumber) throws MemoryAccessException {
			if( elementNumber >= getMethodTableAddress() ||
					elementNumber < 0) throw new IndexOutOfBoundsException(
							"elementNumber must be between 0 and " + getMethodTableAddress() );

			Object answer;
			// For an int array, element 3 is at the data address + 12, for example 0x1010 + 12 =
			// 0x101C.
			long eNumberAddr = getDataAddress() + (elementNumber * elementSize);
			
			//	Array of Objects
			if( objectType == T_CLASS ) answer = 
				new Long(getContext().readPointer(eNumberAddr)); 
			//	Array of floats
			else if( objectType == T_FLOAT ) answer = 
				new Double(Float.intBitsToFloat((int) getContext().readInt(eNumberAddr))); 
			//	Array of doubles
			else if( objectType == T_DOUBLE ) answer = 
				new Double(Double.longBitsToDouble(getContext().readLong(eNumberAddr))); 
			//	Array of bytes
			else if( objectType == T_BYTE ) answer = 
				new Long(getContext().readByte(eNumberAddr)); 
			//	Array of shorts
			else if( objectType == T_SHORT ) answer = 
				new Long(getContext().readShort(eNumberAddr)); 
			//	Array of char
			else if( objectType == T_CHAR ) answer = 
				new Character((char) getContext().readShort(eNumberAddr)); 
			//	Array of ints
			else if( objectType == T_INT ) answer = 
				new Long(getContext().readInt(eNumberAddr)); 
			//	Array of longs
			else if( objectType == T_LONG ) answer = 
				new Long(getContext().readLong(eNumberAddr)); 
			//	Array of booleans
			else if( objectType == T_BOOLEAN ) answer = 
				new Boolean(getContext().readInt(eNumberAddr) != 0); 
			else answer = null;
			return answer;
		}
	}

}
