/*
 * Presents one address space from an SVC dump as a process proxy by joining two readers of the
 * same dump: the zebedee AddressSpace with its TCBs, and the svcdump address space matched by
 * ASID. The constructor builds one SvcThreadImpl per TCB and records a sample CAA address, which
 * getEnvironment later uses to walk the environment array. getRuntimes finds at most one Java
 * runtime from the first qualifying thread and stores it in javaVM. populateArrayListOfJavaThreads
 * relies on that field, and getJavaThreads and getJavaThread fill their caches through it on first
 * use.
 */
package com.ibm.zebedee.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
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
import com.ibm.jvm.ras.svcdump.Dll;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.zebedee.dumpreader.AddressSpace;
import com.ibm.zebedee.le.Caa;
import com.ibm.zebedee.le.CaaNotFound;
import com.ibm.zebedee.mvs.Tcb;
import com.ibm.zebedee.util.CharConversion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class SvcProcessImpl implements ImageProcessProxy {
	SvcImageImpl image;
	AddressSpace space;
	Dump svcDump = null;
	/**
	 * svcdump view of this same address space, chosen in the constructor by ASID; stays null when
	 * no svcdump space has that id.
	 */
	com.ibm.jvm.ras.svcdump.AddressSpace svcSpace = null;
	AddressSpaceProxy context;
	JavaRuntimeEffigy javaVM = null;
	
	ArrayList threads;
	Tcb[] theTcbs;
	/**
	 * Low 32 bits of the first valid CAA address found among the TCBs; 0 means none was found, and
	 * getEnvironment reads relative to it.
	 */
	int samplecaa=0;
	private int currentThread = 0;
	
	Properties envVars = null;
	private long jvm = -1;
	Iterator envVarsIterator = null;
	private String commandLine = null;
	
	/**
	 * Set once populateArrayListOfJavaThreads has run, even when it found no runtime, so
	 * javaThreads is non-null whenever this is true.
	 */
	boolean populatedJavaThreads = false;
	ArrayList javaThreads = null;


	SvcProcessImpl(SvcImageImpl image, AddressSpace space, AddressSpaceProxy context) {
	  this.image = image;
	  svcDump = image.svcDump;
	  this.space = space;
	  com.ibm.jvm.ras.svcdump.AddressSpace[] sas = svcDump.addressSpaces();
	  svcSpace = null;
	  // The null check in the loop condition stops the scan at the first space whose id equals the
	  // ASID.
	  for (int i = 0; null == svcSpace && i < sas.length; i++) {
	    if (sas[i].getId() == space.getAsid()) {
	      svcSpace = sas[i];
	    }
	  }
	  this.context = context;
	  theTcbs = Tcb.getTcbs(space);
	  threads = new ArrayList();
	  // Threads keep TCB order; only the first TCB that yields a Caa at a valid address sets
	  // samplecaa, and a TCB without a CAA is skipped silently.
	  for (int i=0; i<theTcbs.length; i++) {
		  threads.add(new SvcThreadImpl(image, theTcbs[i], context));
		  if (samplecaa == 0) {
		    com.ibm.zebedee.le.Caa caa = null;
		    try {
		      caa = new Caa(theTcbs[i]);
		      if (space.isValid(caa.address()))
			  samplecaa = (int)caa.address();
	            } catch (CaaNotFound e) { }
		  }
	  }
  }
	
	
	public String javaHomeDir() {
	  return "Not Available";
	}
	
	public String javaDllDir() {
	  return "Not Available"; 
	}
	
	public String javaVersion() {
	  return "Not Available";
	}
	
	public String classPath() {
	  return "";
	}
	
	
	
	public String getID() {
		// The ASID in lowercase hex without padding, for example 90 gives "5a".
		return Integer.toHexString(space.getAsid());
	}

	public Iterator getThreads() {
		return threads.iterator();
	}

	/**
	 * True when any TCB's pointer chain ends at a valid address; a read failure on one TCB is
	 * swallowed and the scan moves to the next. Unlike SvcThreadImpl.getIsJava, the svcdump Tcb is
	 * not consulted.
	 */
	public boolean getIsJava() {
	  boolean isJava = false; 
	  if (null == theTcbs) { 
	    return isJava;
          } 
          for (int i=0; i<theTcbs.length; i++) { 
            long address = theTcbs[i].address();
            try {
              // follow the control block chain from the TCB to the thread's execution environment
              long ascb = space.readInt(address+312) & 0xffffffffL;
              // Each read is masked with 0xffffffffL so that a pointer with the top bit set stays
              // a positive 32-bit address.
              long asxb = space.readInt(ascb+216) & 0xffffffffL;
              long ssab = space.readInt(asxb+188) & 0xffffffffL;
              long ee = space.readInt(ssab+52) & 0xffffffffL;
              if (space.isValid(ee))
                isJava = true;
            } catch (Exception e) {}
          }
          return isJava;
	}
	
	public ImageThreadProxy getCurrentThread() {
		return null;
	}
	
	/**
	 * Built once and cached in envVars. The Properties object is assigned before any read, so an
	 * IOException part way through leaves the entries read so far cached and returned by later
	 * calls.
	 */
	public Properties getEnvironment() throws DataUnavailable, CorruptDataException {
	  if (envVars == null) {
	    try {
              envVars = new Properties();
	      int envHead = space.readInt(samplecaa+752);
	      // variables walks 4-byte pointer slots and advances by 4 at the bottom of the loop; a
	      // zero slot ends the walk.
	      int variables = space.readInt(envHead+88);
	      int env = 0;
	      // null-terminated array of pointers to EBCDIC "name=value" strings
	      do { 
	        env = space.readInt(variables);
		if (env == 0)
		  break;
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
	        // Copies bytes up to the terminating zero byte, which is not kept.
	        while ((c = space.readUnsignedByte(env++)) != 0) {
	          baos.write(c);	
		}
	        String envVar = CharConversion.getEbcdicString(baos.toByteArray());
	        // Splits at the first '=' only: "A=b=c" gives name A and value "b=c". An entry with no
	        // '=' is dropped, and a repeated name keeps its later value.
	        int i = envVar.indexOf('=');
		if (i >= 0) 
	          envVars.setProperty(envVar.substring(0,i), envVar.substring(i+1));
		variables += 4;
	      } while (true); 
	    } catch (java.io.IOException e) {
	      System.err.println("SvcProcessImpl.getEnvironment() IOException");
	    }
	  }
	  return envVars;
	}
	
	public String getSignalName() {
	  // Maps the numbers 0 to 34 to short names; any other number, including the -1 that
	  // getSignalNumber returns, gives an empty string.
	  switch (getSignalNumber()) {
	    case 0:
	      return "NULL";
	    case 1:
	      return "HUP";
	    case 2:
	      return "INT";
	    case 3:
	      return "ABRT";
	    case 4:
	      return "ILL";
	    case 5:
	      return "POLL";
	    case 6:
	      return "URG";
	    case 7:
	      return "STOP";
	    case 8:
	      return "FPE";
	    case 9:
	      return "KILL";
	    case 10:
	      return "BUS";
	    case 11:
	      return "SEGV";
	    case 12:
	      return "SYS";
	    case 13:
	      return "PIPE";
	    case 14:
	      return "ALRM";
	    case 15:
	      return "TERM";
	    case 16:
	      return "USR1";
	    case 17:
	      return "USR2";
	    case 18:
	      return "ABND";
	    case 19:
	      return "CONT";
	    case 20:
	      return "CHLD";
	    case 21:
	      return "TTIN";
	    case 22:
	      return "TTOU";
	    case 23:
	      return "IO";
	    case 24:
	      return "QUIT";
	    case 25:
	      return "TSTP";
	    case 26:
	      return "TRAP";
	    case 27:
	      return "IOERR";
	    case 28:
	      return "WINCH";
	    case 29:
	      return "XCPU";
	    case 30:
	      return "XFSZ";
	    case 31:
	      return "VTALRM";
	    case 32:
	      return "PROF";
	    case 33:
	      return "DCE";
	    case 34:
	      return "DUMP";
	    default:
	      return "";
	  }
	}
	
	public int getSignalNumber() {
	  return -1;
	}
	
	/**
	 * One module per svcdump Dll, each holding a single section that starts at the Dll's WSA
	 * address with size -1. When svcSpace is null or dlls() throws, an empty iterator is returned.
	 */
	public Iterator getLibraries() {
	  ArrayList libIterator = new ArrayList();
	  Dll dlls[]; 
	  try {
	    dlls = svcSpace.dlls();
	  } catch (Exception e) {
	    return new ArrayList().iterator();
	  }
	  int dlssize = dlls.length;

	  for (int i = 0; i < dlssize; i++) {
	    ArrayList sections = new ArrayList();
	    sections.add(new ImageSectionImpl(context, dlls[i].getWsa(), -1, "unknown", false, false, false, false));
	    libIterator.add(new ImageModuleProxy(dlls[i].getName(), sections));
	  }
	  return libIterator.iterator(); 
	}
	
	public Iterator getSignalHandlers() throws DataUnavailable {
	  throw new DataUnavailable("Signal handler information unavailable");
	}
	
	public Iterator getLocks() {
     return new ArrayList().iterator();
	}
	
	ArrayList runtimes = null;

	/**
	 * The list is cached on the first call even when it is empty, so the search runs only once.
	 */
	public Iterator getRuntimes() {
	  if (runtimes != null) {
	    return runtimes.iterator();
	  }
	  runtimes = new ArrayList();

	  Iterator threads = getThreads(); 
	  Object runtime = null;
	  while (threads.hasNext()) {
	    ImageThreadProxy thread = (ImageThreadProxy) threads.next();
	    // A Java thread qualifies only when its svcdump space has this ASID; that space is the one
	    // in which its TCB id was found.
	    if (thread.getIsJava() && ((SvcThreadImpl)thread).svcSpace.getId()==space.getAsid()) {
	        try {
	          DataObject jvmP = new DataObject(null, "execenv", context);
		  jvmP.setAddress(thread.getEEAddress());
		  // Reads the jvmP field of the thread's execution environment; an invalid address skips
		  // to the next thread.
		  jvm = jvmP.getReader().getLong("(Long)jvmP");
                  if (!space.isValid(jvm))
		    continue;
	          // The runtime is created at the address stored at jvm, not at jvm itself;
	          // setProcessAndJVM links it back to this process.
	          javaVM = (JavaRuntimeEffigy)Effigy.create("JavaRuntimeEffigy", context.getPointer(jvm).getAddress(), context, context.getPlatformName());
		  javaVM.setProcessAndJVM(this, jvm);
                  runtimes.add(javaVM); 
		  // Stops at the first runtime, so the list holds at most one entry and javaVM records it.
		  // A read failure on one thread is printed, and the next thread is tried.
		  break;
		} catch (com.ibm.dtfj.image.CorruptDataException e) { 
		  System.err.println("SvcProcessImpl.getRuntimes() CorruptDataException");
		} catch (MemoryAccessException e) { 
		  System.err.println("SvcProcessImpl.getRuntimes() MemoryAccessException");
		}
	    } 
	  }

	  return runtimes.iterator();
	}

	public Ras getRas() {
	  return image.getRas();
	}

	public byte[] getMetaData() {
		return null;
	}

	/**
	 * Wraps each environment entry's "name=value" text in an EnvVarProxy. The iterator itself is
	 * stored, so every call returns the same iterator object; it stays null if getEnvironment
	 * throws.
	 */
	private Iterator getEnvVarsIterator() 
	{
		if(envVarsIterator == null) {
			ArrayList envarList = new ArrayList();
			try {
				Properties props = getEnvironment();
				Iterator iterator = props.entrySet().iterator();
				while(iterator.hasNext()) {
					String variable = iterator.next().toString();
					envarList.add(new EnvVarProxy(variable));
				}
				envVarsIterator = envarList.iterator();
			} catch (com.ibm.dtfj.image.DataUnavailable e) {
			  System.err.println("SvcProcessImpl.getEnvVarsIterator() DataUnavailable");
			} catch (com.ibm.dtfj.image.CorruptDataException e) {
			  System.err.println("SvcProcessImpl.getEnvVarsIterator() CorruptDataException");
			}
		}
		return envVarsIterator;
	}
	
	public String getCommandLine() {
		// Defaults to "Not Available" and is cached after the first call; the loop has no break,
		// but Properties holds each name only once.
		if(commandLine == null) {
			commandLine = "Not Available";
			Iterator iterator = getEnvVarsIterator();
			while(iterator.hasNext()){
				EnvVarProxy envVarProxy = (EnvVarProxy) iterator.next();
				if(envVarProxy.getName().equals("IBM_JAVA_COMMAND_LINE")){
					commandLine = envVarProxy.getValue();
				}
			}
		}
		return commandLine;
		
	}
	
	public ImageModuleProxy getExecutable() throws DataUnavailable, CorruptDataException {
	  throw new DataUnavailable("SvcProcessImpl.getExecutable() missing executable information.");
	}
	
   	public int getPointerSize() {
   	  // Word length is in bytes, so a 4-byte word gives 32.
   	  return context.getWordLength().size * 8;
   	}
	
	/**
	 * Returns null, not an empty iterator, when no Java threads were found, including when no
	 * runtime exists.
	 */
	public Iterator getJavaThreads() {
	  if (!populatedJavaThreads) { 
            populateArrayListOfJavaThreads();
          }

	  if (0 == javaThreads.size()) {
	    System.err.println("There are no java threads associated with this runtime");
	    return null; 
	  } 
	  return javaThreads.iterator(); 
	}
	
	
	
	  /**
	   * Needs javaVM and calls getRuntimes to set it. With no runtime it marks itself done with an
	   * empty list, so later calls do not retry.
	   */
	  public void populateArrayListOfJavaThreads() 
	  { 
		  Iterator threads = this.getThreads(); 
		  javaThreads = new ArrayList();
		  if (javaVM == null) getRuntimes();
		  if (javaVM == null) {
		    populatedJavaThreads = true;
		    return;
		  }
		  
		  JavaRuntimeProxyImpl runtimeProxy = (JavaRuntimeProxyImpl)javaVM.getProxy();
		  while(threads.hasNext()) { 
		    SvcThreadImpl svcThread = (SvcThreadImpl)threads.next(); 
		    if(svcThread.getIsJava()) { 
		        try{ 
                            JavaThreadProxyImpl jthreadProxy = new JavaThreadProxyImpl(svcThread, context, runtimeProxy);
                            javaThreads.add(jthreadProxy);
		            // Keys by EE address so getJavaThread can look a proxy up. A thread whose
		            // proxy throws CorruptDataException adds its corrupt-data object to the list
		            // but gets no map entry.
		            execenv_and_threads.put(new Long(svcThread.getEEAddress()), jthreadProxy);
		        } catch(com.ibm.dtfj.image.CorruptDataException e) { 
		            javaThreads.add(e.getCorruptData()); 
		        } 
		    }
		 } 
		 
		  populatedJavaThreads = true; 
		  } 

		  /**
		   * Maps a Long EE address to its JavaThreadProxyImpl; filled only by
		   * populateArrayListOfJavaThreads.
		   */
		  HashMap execenv_and_threads = new  HashMap();
		  
		  public JavaThreadProxy getJavaThread(Long executionEnvironmentAddress) 
		  { 
		    if (!populatedJavaThreads) 
		    { 
		      populateArrayListOfJavaThreads(); 
		      } 
		      
		      if (0 == javaThreads.size()) 
		      { 
		        System.err.println("There are no java threads associated with this runtime"); 
		        return null; 
		      } 
		  
		  	 
		  	 // Long keys compare by value, so any Long holding the same address finds the entry;
		  	 // an unknown address gives null.
		  	 return (JavaThreadProxy) execenv_and_threads.get(executionEnvironmentAddress); 
		  	 } 

}
