package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageRegisterProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.ImageThreadEffigy;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Defines a thread from the SDFF input file.
 *
 * A thread holds its register sets and, where present, the Java and
 * native stack traces read from the SDFF file.
 */

public class SDFFThread implements ImageThreadProxy {
	
	private long length; // full length including header/trailer
	private long threadID;
	private int threadType; // unused currently
	private long stackptr;
	private long execEnv;
	private long pc;
	private byte[] metadata;
	private long metadata_offset;
	
	private AddressSpaceProxy context;

	private SDFFJavaStack javaStack;
	private SDFFNativeStack nativeStack;

	private Vector registers = new Vector();
	private String platformName;
	
	private Long myStackBase = null;
	private Long myStackLimit = null;
	protected StructuredDataLocator MyDataLocator = null;
	Vector stackSections = null;
	private JavaRuntimeProxyImpl jvm;
	
	/**
	 * Create this thread and all of the register sets inside it
	 * initialise other fields in the thread (JStackTr/NStackTr also)
	 * currently no JVM information is filled in - all done late
	 */
	public SDFFThread(long offset, RandomAccessFile rafile, AddressSpaceProxy context)
			throws IOException {
		this.context = context;
		platformName = context.getPlatformName();
		long loffset = offset;
		Trace.writeToTrace( " Loading SDFFThread object from file offset " + offset);

		rafile.seek(loffset);
		length = rafile.readLong();
		// The last 8 bytes of the section hold the metadata length, and the metadata sits just
		// before them. For a section at 1000 with length 200, that length is read at 1192, and a
		// value of 24 puts the metadata at 1168 to 1191.
		rafile.seek(loffset+length-8);
		metadata_offset = rafile.readLong(); //-8 from bottom
		// A value of -1 means the section has no metadata, and metadata stays null.
		if (-1 != metadata_offset) {
			metadata = new byte[(int)metadata_offset];
			rafile.seek(loffset+length-8-metadata_offset);// handle metadata
			rafile.read(metadata, 0, (int) metadata_offset);
		}
		// Fields start 16 bytes in: the 8-byte length, then 8 skipped bytes, then threadID, the
		// 4-byte type, 4 bytes of padding and three 8-byte values.
		rafile.seek(loffset + 8L);// skip length(8)
		rafile.skipBytes(8);
		threadID = rafile.readLong();
		threadType = rafile.readInt();
		rafile.readInt(); // align gap
		stackptr = rafile.readLong();
		pc = rafile.readLong();
		execEnv = rafile.readLong();

		/*
		 * now get the subsections for register sets - there can be more than one
		 * variable length registers can be lumped in too - if they are not they
		 * will get separate section type
		 * TODO currently a simple loop  - probably some validation
		 * TODO required here
		 */
		Trace.writeToTrace( " Looking for REGISTER sections " + offset);

		long loff = loffset;
		long hoff = loffset+length;
		byte[] regeye = SdffConstants.SEGMENT_Eye_SdffRegister.getBytes();
		while (loff != -1) {
			Trace.writeToTrace("  Looking for Register eyecatcher...");
			loff = FileSearcher.findNextInFile(rafile, regeye, loff, hoff, 1);
			Trace.writeToTrace("  ... returned offset is x" + Long.toHexString(loff));

			if (loff != -1 && loff < hoff ) {
				try {
					// The eyecatcher sits 8 bytes into a register set, after the set's length, so
					// the set starts at loff-8.
					SDFFRegisterSet sRegSet = new SDFFRegisterSet(loff-8L, rafile);

					// Create Register in the general thread for each of the
					// registers
					for (int iReg = 0; iReg < sRegSet.getCount() ; iReg++) {
						registers.add(
							new ImageRegisterProxy(sRegSet.getName(iReg), sRegSet
							.getValue(iReg)));
					}
				} catch (IOException e) {
					// A register set that cannot be read is kept as a corrupt-data entry in the
					// register list, and the search carries on.
					registers.add( new CorruptDataImpl("IOException while determining SDFFRegisterSet " + e));
				}
				// jump past this register set for searching the next one
				try {
					rafile.seek(loff-8L);
					// Advancing by the set's own length restarts the search after this set, so its
					// bytes are not matched again.
					loff += rafile.readLong() ;
	
				} catch (IOException e){
					System.out.println("IOException in SDFFThread");
				}
			}
		}
		
	    

	    //locate java stack trace
		/*
		 * now get the subsection for Java jstack - there should be only one
		 */
		Trace.writeToTrace( " Looking for JSTACKTR subsections " + offset);
		// Each search restarts at the start of this thread's section, so the three searches do not
		// depend on each other. Only the first Java stack match within the section is used.
		loff = loffset;
		hoff = loffset+length;
		loff = FileSearcher.findNextInFile(rafile, SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes(), loff, hoff, 1);
		Trace.writeToTrace("  ... returned offset is x" + Long.toHexString(loff));

		if (loff != -1 && loff < hoff ) {
			javaStack = new SDFFJavaStack(loff-8, rafile, context);
		}


		// now get the subsections for Native Stack
		Trace.writeToTrace( " Looking for NSTACKTR subsections " + offset);
		loff = loffset;
		hoff = loffset+length;
		loff = FileSearcher.findNextInFile(rafile, SdffConstants.SEGMENT_Eye_SdffNstackTr.getBytes(), loff, hoff, 1);
		Trace.writeToTrace("  ... returned offset is x" + Long.toHexString(loff));
		if (loff != -1 && loff < hoff) {
			nativeStack = new SDFFNativeStack(loff-8, rafile, context);
		}

	}
	
  /**
   * is this a Java thread?
   * @return execEnv > 0;
   */
	public boolean getIsJava() {
		// A zero execution environment address marks a thread with no Java side.
		return execEnv > 0;
	}
  /**
   * @return Address of the thread's execution environment
   */
	public long getEEAddress() {
		return execEnv;
	}
    
    /**
     * Returns the thread id as a hexadecimal string.
     *
     * @return the thread id in hex
     * @throws CorruptDataException
     */
 
    public String getID() throws CorruptDataException {
		return Long.toHexString(threadID);
	}

    /**
     * Fetch the native stack for this thread.
     * @return the native stack, or null if none was found
     */
	public NativeStackProxy getNativeStack() {
		return nativeStack;
	}

	public Iterator getStackFrames() {	
		// Only valid when a native stack was found, since getNativeStack returns null otherwise.
		return getNativeStack().iterator() ;	
	}


	/**
	 * Returns an Long comprising the address of the base of the thread's
	 * stack.
	 * 
	 * @return 0 if this information is not available, null for a non-Java thread.
	 * @throws CorruptDataException
	 */
	public Long getStackBase() throws CorruptDataException {
		if (null == MyDataLocator) {
			MyDataLocator = new DataLocator(this, context);
		}
		// Once found, the value is cached. For a non-Java thread it stays null and the check
		// repeats on each call, and platforms other than the four listed also leave it null.
		if (null == myStackBase) {
		    if ( execEnv > 0) {	
			try {
				if ( platformName.equals("windows") ) {
					// Each path ends in a literal "0" alternative, giving the documented 0 when
					// the value cannot be located. Linux tries two paths before that.
					myStackBase = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.nt_tib.(long)StackBase|\"0\"");
				}
				if ( platformName.equals("linux") ) {
					myStackBase = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.stack.main.(long)base|(execenv)getEEAddress().(sys_thread)sys_thr.stack_bottom|\"0\"");
				}
				if ( platformName.equals("aix") || platformName.equals("zos") ) {
					myStackBase = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.(Long)stack_base|\"0\"");
				}
			} catch (MemoryAccessException e) {
				CorruptDataException cde = new CorruptDataException(
						new CorruptDataImpl(e.getPointer(), "Unable to access stack base: " + e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
		    }
		}
		return myStackBase;
	}

	/**
	 * Returns an Long comprising the address of the limit of the thread's
	 * stack.
	 * 
	 * @return 0 if this information is not available, null for a non-Java thread.
	 * @throws CorruptDataException
	 */
	public Long getStackLimit() throws CorruptDataException {
		if (null == MyDataLocator) {
			MyDataLocator = new DataLocator(this, context);
		}
		if (null == myStackLimit) {
		    if ( execEnv > 0) {	
			try {
				if ( platformName.equals("windows") ) {
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.nt_tib.(long)StackLimit|\"0\"");
				}
				if ( platformName.equals("linux") ) {
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.stack.main.(long)top|(execenv)getEEAddress().(sys_thread)sys_thr.stack_top|\"0\"");
				}
				if ( platformName.equals("aix")) {
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.stack_limit|\"0\"");
				}
				// aix and zos share the stack base path but read the limit from different fields.
				if ( platformName.equals("zos")) {
					myStackLimit = MyDataLocator.getLong("(execenv)getEEAddress().(sys_thread)sys_thr.saved_stack_limit|\"0\"");
				}
			} catch (MemoryAccessException e) {
				CorruptDataException cde = new CorruptDataException(
						new CorruptDataImpl(e.getPointer(), "Unable to access stack base: " + e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
		    }
		}
		return myStackLimit;
	}

	
	/**
	 * build a vector holding the ImageSectionImpl for this thread's stack,
	 * or the corrupt data if the stack base or limit cannot be read
	 */
	public void getVectorOfStackSections() {
		long sectionbase = 0;
		long sectionsize = 0;
		try {
			// Both getters fill myStackBase and myStackLimit, so the unboxing below reads the
			// values just checked.
			if (getStackBase() != null && getStackLimit() != null) {
				sectionbase = myStackBase;
				// The stack is taken to grow downward from base to limit. Base 0x8000 and limit
				// 0x4000 give a 0x4000-byte section.
				sectionsize = myStackBase - myStackLimit;
			}
		} catch (CorruptDataException cde) {
			// If we can't get a base an a limit for the thread's stack
			// report the corrupt data as the only section
			stackSections = new Vector(1);
			stackSections.add(cde.getCorruptData());
			return;
		}
		ImagePointerEffigy ipe = (ImagePointerEffigy) Effigy.create(
			"ImagePointerEffigy", new ImagePointerProxy(sectionbase, context),
			context, context.getPlatformName());
		Vector vector = new Vector();
		String sectionName = null;
		// Reached when either value is null (a non-Java thread or an unlisted platform) or when
		// both read as 0.
		if (sectionbase == 0 && sectionsize == 0) {
			sectionName = "Stack Section Details Not Available";
		}
		vector.add(new ImageSectionImpl(ipe, sectionsize, sectionName, false, false,
				false, false));
		stackSections = vector;
	}

	/**
	 * Return an Iterator of the stack sections for this thread.
	 */
	public Iterator getStackSections() {
		if (stackSections == null) {
			getVectorOfStackSections();
		}
		return stackSections.iterator();
	}

	public Properties getProperties() {
		return new Properties();
	}

	public int hashCode() {
		return (int) (threadID ^ context.hashCode());
	}

	public boolean equals(final Object obj) {
		boolean result = false;
		if (obj instanceof ImageThreadEffigy) {
			ImageThreadEffigy ite = (ImageThreadEffigy) obj;
			// Equality depends only on the register lists, and only an ImageThreadEffigy whose
			// proxy is an SDFFThread can compare equal. The thread ID and context used by hashCode
			// are not compared.
			if (ite.getProxy() instanceof SDFFThread) {
				result = this.registers.equals(((SDFFThread)ite.getProxy()).registers);
			}
		} 
		return result;
	}

	public JavaStackProxy getJavaStack() {
		return javaStack;
	}

  public Iterator getJavaFrames() {
	// The runtime is passed on at each call, so the frames use whichever one was most recently set
	// with setRuntime.
	if (javaStack == null) {
		return new Vector().iterator();
	}
	javaStack.setRuntime(jvm);
	return javaStack.iterator();
  }
  
  public Iterator getRegisters() {
		return registers.iterator();
  }
  
  public void setRuntime(JavaRuntimeProxyImpl jvm) {
	  this.jvm = jvm;
  }
  

}
