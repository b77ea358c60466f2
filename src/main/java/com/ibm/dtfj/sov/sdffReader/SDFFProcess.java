package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.EnvVarProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.JavaRuntimeEffigy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaThreadProxyImpl;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Process record from an SDFF file. Threads and libraries are read in the constructor. The
 * environment, runtimes and Java threads are built on first request.
 */
public class SDFFProcess implements ImageProcessProxy {
	
	/**
	 * Shared by all instances and keyed by address space. A later process built for the same
	 * address space replaces the earlier entry.
	 */
	private static HashMap processByAddressSpace = new HashMap();

	private AddressSpaceProxy context;
	long id;
	long numThreads;
	long currentThread;
	private long signalNumber;
	String signalName;
	String signalNameException = null;
	String commandLine = null;
	String envMetaData;
	boolean hasJavaThreads;
	boolean populatedJavaThreads = false;
	private long jvm = -1;
	
	//let's start by storing threads
	Vector threads = new Vector();      // stores a vector of ImageThreadProxy
	Vector javaThreads = new Vector();  // stores a vector of JavaThreadProxy
	Vector libraries = new Vector();	// stores a vector of ImageModuleProxy
	HashMap execenv_and_threads = new HashMap(); // stores a hashmap of JavaThreadProxy indexed on the execenv address
	JavaRuntimeEffigy javaVM = null;

	Properties envVars= null;
	Iterator envVarsIterator = null;
	
	// Java specific info
	private int java_version_size;
	private byte[] java_version;
	private int jhd_size;
	private byte[] java_home_dir;
	private int jdd_size;
	private byte[] java_dll_dir;
	private int classpath_size;
	private byte[] classpath;
	
	Vector envVarsVector = null;
	Vector runtimes = null;
	
	public String javaHomeDir() {
		String result=null;
		if (null != java_home_dir) {
			try {
				result=new String(java_home_dir, "ASCII");
			} catch (UnsupportedEncodingException e) {
				result = " !!! Encoding exception caught !!!";
			}
		}
		return result;
	}
	
	public String javaDllDir()
	{
		String result=null;
		if (null != java_dll_dir) {
			try {
				result=new String(java_dll_dir, "ASCII");
			} catch (UnsupportedEncodingException e) {
				result = " !!! Encoding exception caught !!!";
			}
		}
		return result;
	}
	public String javaVersion()
	{
		String result=null;
		if (null != java_version) {
			try {
				result=new String(java_version, "ASCII");
			} catch (UnsupportedEncodingException e) {
				result = " !!! Encoding exception caught !!!";
			}
		}
		return result;
	}
	public String classPath() {
		String result=null;
		if (null != classpath) {
			try {
				result=new String(classpath, "ASCII");
			} catch (UnsupportedEncodingException e) {
				result = " !!! Encoding exception caught !!!";
			}
		}
		return result;
	}

	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append("Process id " + id + '\n');
		output.append("commandLine " + getCommandLine() + '\n');
		
		output.append("Signal " + signalName + "("+ signalNumber + ")\n");
		output.append("ThreadCount "+numThreads+"\n");
		output.append("CurrentThread "+ currentThread +"(" + Long.toHexString(currentThread) + ")" + '\n');
		Iterator iter = threads.iterator();
		while (iter.hasNext()) {
			output.append(iter.next().toString());
		}
		output.append("Environment\n");
		output.append("MetaData: "+envMetaData+"\n");
		output.append("Java version: "+javaVersion()+"\n");
		output.append("Java Home: "+javaHomeDir()+"\n");
		output.append("Java DLL dir: "+javaDllDir()+"\n");
		output.append("ClassPath : "+classPath()+"\n");
		output.append("Environment variables :\n");
		Iterator envIter = getEnvVarsIterator();
		while (envIter.hasNext()) {
			Object var = envIter.next();
			if (var instanceof EnvVarProxy)
				output.append("\t" + var.toString() + '\n');
		}
		
		output.append("Loaded Libraries\n");
		iter = libraries.iterator();
		while (iter.hasNext()) {
			output.append("\t" + ((ImageModuleProxy)iter.next()).toString() + '\n');
		}

		return output.toString();
	}

	/**
	 * The fixed header is read from the file's current position, not from startOfProcessSegment.
	 * The caller must leave the file positioned at the first process field.
	 */
	public SDFFProcess(long startOfProcessSegment, long length, RandomAccessFile SDFFFileHeaderSegment, AddressSpaceProxy stateItsPartOf) throws IOException {
		
		processByAddressSpace.put(stateItsPartOf, this);
		
		byte[] bytesToSwallow = new byte[8];
		
		// Only parse the bits we need immediately
		context = stateItsPartOf;
		id = SDFFFileHeaderSegment.readLong();
		numThreads = SDFFFileHeaderSegment.readLong();
		currentThread = SDFFFileHeaderSegment.readLong();
		signalNumber = SDFFFileHeaderSegment.readLong();
		// The signal name is exactly 8 bytes, and any padding stays in the string.
		SDFFFileHeaderSegment.readFully(bytesToSwallow);
		try {
			signalName = new String(bytesToSwallow, "ASCII");
		} catch (UnsupportedEncodingException e) {
			signalNameException = e.toString();
		}
		// The 256-byte block and the long after it are read only to move past them.
		bytesToSwallow = new byte[256];
		SDFFFileHeaderSegment.readFully(bytesToSwallow);
		SDFFFileHeaderSegment.readLong();
		
		// store the offset and position within the file: we will use this later to fetch the rest.
		long startPosition = startOfProcessSegment;
		long searchLength = length;

		hasJavaThreads = false;

		byte[] searchPattern = SdffConstants.SEGMENT_Eye_SdffEnvData.getBytes();
		
		long startSearch = startOfProcessSegment;
		long endSearchPosition = startSearch + searchLength;
		long searchStartPosition = startPosition;

		Trace.writeToTrace("Looking for EnvData eyecatcher...");
		
		long found = FileSearcher.findNextInFile(SDFFFileHeaderSegment, searchPattern, searchStartPosition, endSearchPosition, 1);
		
		Trace.writeToTrace("... returned offset is x"+Long.toHexString(found));
		
		searchPattern = SdffConstants.SEGMENT_Eye_SdffLoaded.getBytes();
		endSearchPosition = startSearch + searchLength;
		searchStartPosition = startPosition;

		Trace.writeToTrace("Looking for Loaded eyecatcher...");
		
		// A search returns the eyecatcher position. The record itself starts at the 8-byte length
		// word just before it, hence found - 8.
		found = FileSearcher.findNextInFile(SDFFFileHeaderSegment, searchPattern, searchStartPosition, endSearchPosition, 1);
		
		Trace.writeToTrace("... returned offset is x"+Long.toHexString(found));

		// load the libraries
		if (-1 != found)
			loadLibraries(found - 8, SDFFFileHeaderSegment);
		
		// iterate through the rest of the section, fetching SDFFThread objects
		long endThreadSearchPosition = startSearch + searchLength;
		int count = 0;
		
		searchPattern = SdffConstants.SEGMENT_Eye_SdffThread.getBytes();
		
		long next=0;
		// Any value but -1 enters the loop; the search below sets the real position.
		next = startPosition;  // ensure that next != -1

		try {
			while (next != -1) { 

				Trace.writeToTrace("  Looking for Thread eyecatcher...");
				
				// Returns -1 when no further thread eyecatcher lies before the end of the segment,
				// which ends the loop.
				next = FileSearcher.findNextInFile(SDFFFileHeaderSegment, searchPattern, next, endThreadSearchPosition, 1);
				
				Trace.writeToTrace("  ... returned offset is x"+Long.toHexString(next));
				
				if (next != -1){          // then we found a new thread
					count++;
					// Each record is parsed from its length word, 8 bytes before the eyecatcher.
					SDFFThread newThread = new SDFFThread(next - 8, SDFFFileHeaderSegment, context);
					threads.add(newThread);
					if ((true == newThread.getIsJava()) && 
							(false == hasJavaThreads)) {
						hasJavaThreads = true;
					}
					
					// high speed seek
					SDFFFileHeaderSegment.seek(next - 8);
					long length2 = SDFFFileHeaderSegment.readLong();
					// The search resumes at the eyecatcher position plus the record length. For
					// example, an eyecatcher at 1008 with length 500 resumes at 1508.
					next += length2;                        // this should get it past most of the junk
				}
			}
		} catch (IOException e1) {
			// Threads found before the failure are kept, and this corrupt entry is appended after
			// them.
			threads.add(new CorruptDataImpl("IOException while reading SDFFThreads: " + e1));
		}
	}

    /**
     * This method attempts to locate the correct subsubarea of the native area, and discover the list of libraries contained therein.
     * Each library entry is a start address, a size, a name length and the name, padded to an 8 byte boundary.
     * @param offset The offset at which the area starts.
     * @param file The random access file to read from.
     */
     private void loadLibraries(long offset, RandomAccessFile file)
     {
		try {
		    // so far
		    file.seek(offset);
		    
		    // The record opens with its total length, which includes this word.
		    long subsubsection_length = file.readLong();
			Trace.writeToTrace("\tOffest of loaded subsection is " + offset + " :  length=" + subsubsection_length);
			
		    // read the metadata 
		    file.seek(offset+subsubsection_length-8);
		    // The last 8 bytes of the record hold the metadata length, and -1 means none.
		    long len = file.readLong(); //metadata length
			if(len != -1) {
				long offs = offset+subsubsection_length-8-len;
				file.seek(offs);

				byte[] libs = new byte[(int)len];
				file.read(libs);
			}
			
	        // Entries lie between the 8-byte trace ID and the metadata, which ends with its length
	        // word. For example, a length of 64 with no metadata gives 40 bytes of entries.
	        long morelibbytes = subsubsection_length - 8 - 16 - (len != -1 ? len : 0);
	        
	        if (0 < morelibbytes) {
	            //	    now load the list of Librarys 
	            file.seek(offset+16);             // skipping over traceID
	            
	            // loop through the libs - again, know the length up front
	    		boolean readAllLibs = false;
	            boolean failure = false;
	            while(!readAllLibs && !failure) {
	            	try {
	            	// Each entry is a start address, a size and a name length as longs, then the
	            	// name.
	            	long start = file.readLong();
	            	long size = file.readLong();
	            	int size2 = (int)file.readLong();
	            	
	            	// read the name
	            	String name="";
	            	if (size2 > 0) {
	            		byte[] name2 = new byte[size2];
	            		file.read(name2);
	            		name = new String(name2, "ASCII");
	            	}
	            	// Construct and populate the libraries
                    Vector sections = new Vector();
                    // Each library gets exactly one section, covering start to start + size, named
                    // "unknown".
                    sections.add(new ImageSectionImpl(context, start, size, "unknown", false, false, false, false));
                    libraries.add(new ImageModuleProxy(name, sections));
	            	
	            	// now skip any paddding
	            	int paddingLen = size2 % 8;
	            	if (paddingLen > 0) {
	            		// skip the padding
	            		byte[] junk = new byte[8 - paddingLen];
	            		file.read(junk);
	            	}
	            	
            	    // Stops once the pointer reaches the metadata, or without it offset + length - 8,
            	    // where the metadata length word begins.
            	    if (file.getFilePointer() >= (offset+morelibbytes+16)){
            	        readAllLibs = true;
            	    }
					
					} catch (Exception e) {
						ErrorLog.output("Exception in SDFFProcess.loadLibraries() (format error whilst loading module names/addresses)");
						String exceptionString = e.getMessage();
						if (null != exceptionString ) {
							System.out.println(exceptionString);
						}
						e.printStackTrace(System.out);
						failure = true;
						readAllLibs = true;
					} catch (Error e) {
						ErrorLog.output("Error in SDFFProcess.loadLibraries() (format error whilst loading module names/addresses)");
						String exceptionString = e.getMessage();
						if (null != exceptionString ) {
							System.out.println(exceptionString);
						}
						e.printStackTrace(System.out);
						failure = true;
						readAllLibs = true;
					}
				}
	        }
    	} catch (IOException e) {
			ErrorLog.output("IOException in SDFFProcess.loadLibraries()");
			String exceptionString = e.getMessage();
			if (null != exceptionString ) {
				System.out.println(exceptionString);
			}
			e.printStackTrace(System.out);
    	}
        return;
    }

    public String getID(){
		return Long.toString(id);
	}
	public Iterator getThreads() {
		return threads.iterator();
	}
	public boolean isJava(){
        return hasJavaThreads;
    }

    public byte[] getMetaData() {
        return null;
    }
    
    /**
     * @return signal name retrieved from SDFF file
     */
    public String getSignalName() throws DataUnavailable {
        if(signalNameException!=null) throw new DataUnavailable(signalNameException);
        return signalName;
    }
    
    public ImageThreadProxy getCurrentThread() throws CorruptDataException {
        for (int i = 0; i < threads.size(); i++) {
            if (!(threads.get(i) instanceof ImageThreadProxy)) continue;
            ImageThreadProxy currentThread = (ImageThreadProxy) threads.get(i);
            // Thread IDs are compared against the stored current thread in hex.
            if (currentThread.getID().equals(Long.toHexString(this.currentThread))) return currentThread;
            // A current thread of -1 means none. This returns null once at least one thread
            // exists.
            if (this.currentThread == -1) return null;
        }
        // Otherwise the stored value is taken as a 1-based index, so 3 selects element 2.
        if ((int) this.currentThread > threads.size() || (int) this.currentThread < 1)
            return null;
        Object thread = threads.elementAt((int) this.currentThread - 1);
        return thread instanceof ImageThreadProxy ? (ImageThreadProxy) thread : null;
    }

    private Iterator getEnvVarsIterator()
    {
    	// The list is built once. It is rebuilt while envVars is null, which is the case after a
    	// failed load.
    	if (envVars == null || envVarsVector == null) {
    		envVarsVector = new Vector();
    		try {
				Iterator theSet = getEnvironment().entrySet().iterator();
				while (theSet.hasNext())
					envVarsVector.addElement(new EnvVarProxy(theSet.next().toString()));
			} catch (CorruptDataException e) {
				envVarsVector.add(e.getCorruptData());
			} catch (DataUnavailable e) {
				envVarsVector.add(new CorruptDataImpl ("DataUnavailable Exception: " + e));
			}
    	}
		return envVarsVector.iterator();
    }
    /**
    *
    * @return The process' environment variables.
    * @throws DataUnavailable
    * @throws CorruptDataException
    */
    public Properties getEnvironment() throws DataUnavailable, CorruptDataException {
    	// If the env vars haven't yet been loaded, attempt to do
    	// so now.
    	if (envVars == null) {
    		try {
				loadEnvVars();
			} catch (MemoryAccessException e) {
				// Left null so the next call tries the load again.
				envVars = null;
				CorruptDataException ex = new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Error getting envVars " + e.getMessage()));
				ex.initCause(e);
				throw ex;
			}
    	}
        return envVars;
    }
    
    private void loadEnvVars () throws MemoryAccessException {
		envVars = new Properties ();
		long lastEntry = -1;
		// environ begins at the start of the 4th word 
		// in the memory allocated by malloc. 
		// Skip to the fourth entry and get the envVarPointer.
		long envVarPointer = context.getRas().jvmRas + 24;
		context.readPointer(envVarPointer);
		context.readPointer((envVarPointer + context.getWordLength().size));
		context.readPointer((envVarPointer + (2*context.getWordLength().size)));
		envVarPointer =	context.readPointer((envVarPointer + (3 * context.getWordLength().size)));
		Trace.writeToTrace("SDFFProcess.loadEnvVars(): envPtr is 0x"+Long.toHexString(envVarPointer));
		while (true) {
			lastEntry = context.readPointer(envVarPointer);
			// The environment array ends at a null pointer.
			if (lastEntry == 0) {
				break;
			}
			String lastEntryS = context.readString(lastEntry);
			// Each entry is split at its first '=', so values may themselves contain '='.
			int indexOfEquals = lastEntryS.indexOf('=');
			if (indexOfEquals >= 0)
	    	envVars.setProperty(lastEntryS.substring(0, indexOfEquals), lastEntryS.substring(indexOfEquals+1)) ;
	    	envVarPointer += context.getWordLength().size;
	    }
	}
    
    /**
     * @return an Iterator of SignalProxies
     */
    public Iterator getSignalHandlers() throws DataUnavailable {
        // Not currently supported in SDFF
         throw new DataUnavailable("Signal handler information unavailable"); 
    }
        
    /**
     * @return an Iterator of LockProxies
     */
    public Iterator getLocks() {
        // Locks not currently in SDFF
        return new Vector().iterator();
    }
    
    
    /**
     * @return true If this image is a Java process (i.e. at least one of its threads is a Java thread)
     */
    public boolean getIsJava()
    {
    	return hasJavaThreads;
    }
    
    /**
     * @return String containing the command line when this process was invoked (if known)
     */
    public String getCommandLine()
    {
    	// Computed once and cached. "Not Available" stays if the variable is absent, and if it
    	// appears twice the last entry wins.
    	if (commandLine == null) {
    		commandLine = "Not Available";
    		Iterator theSet = getEnvVarsIterator();
    		while (theSet.hasNext())
    		{
    			Object var = theSet.next();
        		if (var instanceof EnvVarProxy && ((EnvVarProxy) var).getName().equals("IBM_JAVA_COMMAND_LINE"))
        		 commandLine = ((EnvVarProxy) var).getValue();
    		}
    	}

    	return commandLine;
    }
    
	public Iterator getLibraries() {
		return libraries.iterator();
	}

	/**
	 * Stops at the first Java thread whose runtime can be built. A failure adds a corrupt entry
	 * and moves on to the next Java thread.
	 */
	public Iterator getRuntimes()
	{
		if (runtimes != null) {
			return runtimes.iterator();
		}
		runtimes = new Vector();
    	Iterator j9ees = getThreads();
    	SDFFThread t = null;
    	while(j9ees.hasNext()) {
    		Object next = j9ees.next();
    		if (!(next instanceof SDFFThread)) continue;
    		t = (SDFFThread) next;
    		if (t.getIsJava()) {
    			try {
    				//get the jvm from the DataObject
    				DataObject execenv = new DataObject(null, "execenv",context);
    				execenv.setAddress(t.getEEAddress());
    				// The execenv's jvmP field gives the JVM address that the runtime is built
    				// from.
    				jvm = execenv.getReader().getLong("(Long)jvmP");
    				//convert the jvmP to a pointer and generate a effigy for JavaVM
					javaVM = (JavaRuntimeEffigy)
						Effigy.create("JavaRuntimeEffigy", context.getPointer(jvm).getAddress(), context, context.getPlatformName());
					javaVM.setProcessAndJVM(this, jvm);
					runtimes.add(javaVM);
				} catch (CorruptDataException e) {
					runtimes.add(e.getCorruptData());
					continue;
				} catch (MemoryAccessException e) {
					runtimes.add(new CorruptDataImpl(e.getPointer(), "Error getting Runtimes: "+ e.getMessage()));
					continue;
				} 
				// At most one runtime is added.
				break;
    		}
    	}
    	return runtimes.iterator();
	}
	
	public Ras getRas()
	{
		return context.getRas();
	}

	/**
	 * Returns the signal number for this ImageProcess
	 * 
	 * @return the signal number
	 */
	public int getSignalNumber()
	{
		// The stored long is truncated to int.
		return (int) signalNumber;
	}
	/**
	 * Returns the entry image for this ImageProcess
	 * 
	 * @return the entry image
	 * @throws DataUnavailable if this data is not available
	 * @throws CorruptDataException
	 */

    public ImageModuleProxy getExecutable() throws DataUnavailable, CorruptDataException
    {
    	throw new DataUnavailable("SDFFProcess.getExecutable() missing executable information.");
    }
    
    /**
     * Returns the size of a pointer in bits
     * 
     * @return pointer size in bits
     */
    public int getPointerSize()
    {
    	// The word length is in bytes, so 8-byte words give 64.
    	return ( context.getWordLength().size * 8);
    }

	/**
	 * Without Java threads this returns an empty iterator and never populates. Otherwise
	 * population happens at most once.
	 */
	public Iterator getJavaThreads() {
		if (!populatedJavaThreads) {
			if (!hasJavaThreads) {
				Vector ver = new Vector();
				return ver.iterator();
			}
			populateVectorOfJavaThreads();
		} 
		return javaThreads.iterator();	
	}
	
	public JavaThreadProxy getJavaThread(Long id) {
		if (!populatedJavaThreads) {
			if (!hasJavaThreads) {
				return null;
			}
			populateVectorOfJavaThreads();
		}
		return (JavaThreadProxy) execenv_and_threads.get(id);
	} 
    
	public void populateVectorOfJavaThreads() {
		Iterator j9ees = threads.iterator();
		SDFFThread t = null;
		javaThreads = new Vector();
		// javaVM is assigned only in getRuntimes, so that must have succeeded before this runs.
		JavaRuntimeProxyImpl runtime = (JavaRuntimeProxyImpl) javaVM.getProxy();
		while(j9ees.hasNext()) {
			Object next = j9ees.next();
			if (!(next instanceof SDFFThread)) continue;
			t = (SDFFThread) next;
			if (t.getIsJava()) {
				try {
					JavaThreadProxyImpl newThread = new JavaThreadProxyImpl(t, context, runtime);
					javaThreads.add(newThread);
					// Keyed by the EE address as a Long; getJavaThread lookups must pass the same
					// value.
					execenv_and_threads.put(new Long(t.getEEAddress()), newThread);
				} catch (CorruptDataException e) {
					javaThreads.add(e.getCorruptData());
				} 
			}
		}
	
	populatedJavaThreads = true;
	}

}
