/*
 * Wraps one Java thread of a core image around its execenv structure, which is located through the
 * native thread's EE address. The name, priority, thread object and state are each read lazily
 * from that structure and cached in fields. getStackSections follows the chain of Java stack
 * segments from initial_stack. getState reads a platform-specific raw state, maps it through a
 * per-platform switch to a shared set of flag values, then applies an isSleeping adjustment. Stack
 * frames come straight from the native thread.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.JavaThreadEffigy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;
import java.util.Vector;

public class JavaThreadProxyImpl implements JavaThreadProxy {
	private ImageThreadProxy imageThread;
	private AddressSpaceProxy context;
	/**
	 * DataObject over the execenv structure; equals and hashCode are based on it.
	 */
	public DataObject dobj = null;
	private String myThreadName = null;
	String platformName = null;
	private JavaObjectProxy threadObject = null;
	private JavaRuntimeProxyImpl jvm = null;
	/**
	 * -1 marks a priority not yet read.
	 */
	private int myThreadPriority = -1;

	
	//AIX specific thread states
	public final static int AIX_RUNNABLE             = 0x00;	/* thread is runnable 		*/
	public final static int AIX_SUSPENDED           = 0x01;		/* thread is suspended 		*/
	public final static int AIX_CONDVAR_WAIT        = 0x02;		/* thread is in cnd_wait() 	*/
	public final static int AIX_STARTING            = 0x03;
	
	//Linux specific thread states
	public final static int LINUX_RUNNABLE = 0x0000;
	public final static int LINUX_SUSPENDED = 0x0010;
	public final static int LINUX131_SUSPENDED = 0x0001;
	public final static int LINUX_CONDVAR_WAIT = 0x1000;
	/**
	 * The LINUX131 values are alternate raw encodings that getState maps to the same results as
	 * their LINUX counterparts.
	 */
	public final static int LINUX131_CONDVAR_WAIT = 0x0002;
	// A thread suspended at a condvar will have both the LINUX_SUSPENDED and
	// LINUX_CONDVAR_WAIT bits set.
	public final static int LINUX_SUSPENDED_CONVAR = LINUX_SUSPENDED + LINUX_CONDVAR_WAIT;
	
	//Windows specific thread states
	public final static int WIN_RUNNABLE = 0x0000;
	public final static int WIN_SUSPENDED = 0x0001;
	public final static int WIN_SUSPENDED_CONDVAR = 0x0002;
	public final static int WIN_CONDVAR_WAIT = 0x00003;

	//zOS thread sates
	public final static int ZOS_STARTING = 1;
	public final static int ZOS_READY = 2;
	public final static int ZOS_EXITING = 3;
	public final static int ZOS_STOPPED = 11;
	public final static int ZOS_RUNNING = 21;
	public final static int ZOS_WAITING = 22;
	public final static int ZOS_SLEEPING = 23;
	public final static int ZOS_CONDVAR_WAIT = 24;
	public final static int ZOS_BLOCKING = 25;

	private int myThreadState;
	/**
	 * Set by getState on its first call, after which the cached myThreadState is returned.
	 */
	boolean myThreadStateSet = false ;
	
	
	public JavaThreadProxyImpl(ImageThreadProxy imageThread, AddressSpaceProxy context, JavaRuntimeProxyImpl jvm ) throws CorruptDataException{
		this.imageThread = imageThread;
		this.context = context;
		this.jvm = jvm;
		
		// All later reads on this thread go through this execenv DataObject at the native thread's
		// EE address.
		dobj = new DataObject(null,"execenv", context); //$NON-NLS-1$
		dobj.setAddress(imageThread.getEEAddress());  
		platformName = context.getPlatformName();
		
	}

	public ImagePointerProxy getJNIEnv()
	{
		// Builds a new pointer on each call from the same EE address that the execenv DataObject
		// uses.
		ImagePointerProxy eepp = new ImagePointerProxy(imageThread.getEEAddress(),context);
		return eepp;
	}
	
	

	
	public int getPriority() throws CorruptDataException {
		// The priority read from memory is cached; a read failure is rethrown as
		// CorruptDataException and leaves -1, so the next call tries again.
		if(myThreadPriority == -1){
			try {
				String query = "thread_priority|(sys_thread)sys_thr.java_priority|\"5\""; //$NON-NLS-1$
				myThreadPriority = dobj.getReader().getInteger(query);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		}
		return myThreadPriority;
	}
	
	
	
	/**
	 * Attempts to resolve a JavaObjectProxy for this JavaThread
	 * @return JavaObjectProxy
	 */
	
	public JavaObjectProxy getObject() throws CorruptDataException{
		// Resolved once from the execenv's thread field and then reused.
		if(threadObject == null) {
			try {
				threadObject = JavaObjectProxyImpl.getInstance(dobj.getReader().getLong("(Long)thread").longValue(), context);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e
						.getPointer(), e.getMessage()));
			}
		}
		
		return threadObject;
	}

	public ImageThreadProxy getImageThread(){
		return imageThread;
	}

	
	
	public Iterator getStackSections(){
		Vector sections = new Vector();
		long firstStack = -1, stack = -1;
		int pointerSize = 0;
		try {
			stack = dobj.getReader().getlong("(long)initial_stack"); //$NON-NLS-1$
			DataObject java_stack = new DataObject(null,"JavaStack", context); //$NON-NLS-1$
			// Walk the chain of Java stack segments
			while ( stack != 0 ) {
				java_stack.setAddress(stack);
				// The length runs from the segment start to its end_data pointer, for example
				// 0x1800 minus 0x1000 gives 2048, and is truncated to int.
				int length = (int) (java_stack.getReader().getlong("(long)end_data") - stack); //$NON-NLS-1$
				ImagePointerEffigy pt = (ImagePointerEffigy)
						Effigy.create( "ImagePointerEffigy",  //$NON-NLS-1$
								new ImagePointerProxy(stack, context), 
								context, context.getPlatformName());
				sections.add( new ImageSectionImpl(pt, length, "JavaStackSection",  //$NON-NLS-1$
						false, false, false, false));
				stack = java_stack.getReader().getlong("(long)next"); //$NON-NLS-1$
			}
		} catch (CorruptDataException e) {			
			// A failed read appends a corrupt-data entry after the sections already collected and
			// ends the walk.
			sections.add(e.getCorruptData());
		} catch (MemoryAccessException e) {
			sections.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		}

		return sections.iterator();
	}

	

	
	public Iterator getStackFrames(){
		// Frames come from the native thread and are not read from the execenv.
		return imageThread.getJavaFrames();
	}
	

	
	
	public String getName() throws CorruptDataException{
		// The name is cached after the first successful read; failures carry a fixed message with
		// the failing pointer.
		if (myThreadName == null) {
			try {
				myThreadName = dobj.getReader().getString("(Hjava_lang_Thread*)thread.obj.name"); //$NON-NLS-1$
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Thread name corrupt")); //$NON-NLS-1$
			}
		}
		return myThreadName;
	}
	

	
		public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj instanceof JavaThread) {
			JavaThreadEffigy jte = (JavaThreadEffigy) obj;
			// Two threads are equal when their execenv DataObjects are equal, which matches
			// hashCode.
			isEqual = this.dobj.equals(((JavaThreadProxyImpl)jte.getProxy()).dobj);
		}
		return isEqual;
	}

	public int hashCode() {
		return dobj.hashCode();
	}
	
	public int getState() throws CorruptDataException {
		if (!myThreadStateSet) {
			// The flag is set before the read, so if the read throws, later calls return the
			// current field value without reading again.
			myThreadStateSet = true;
			try {
				String threadStateString = null;
				if (platformName.equals("aix")){ //$NON-NLS-1$
					threadStateString = "(sys_thread)sys_thr.state"; //$NON-NLS-1$
				} else if (platformName.equals("linux") || platformName.equals("windows")){ //$NON-NLS-1$ //$NON-NLS-2$
					threadStateString = "(sys_thread)sys_thr.state.value|(sys_thread)sys_thr.state"; //$NON-NLS-1$
				} else if (platformName.equals("zos") ) { //$NON-NLS-1$
                    threadStateString = "(sys_thread)sys_thr.state"; //$NON-NLS-1$
				}
				// Platforms other than these four read nothing, so the state keeps its default of
				// 0 before the sleep check.
				if (threadStateString != null) myThreadState = dobj.getReader().getint(threadStateString);
				// Translate platform thread states into state flags:
				if (platformName.equals("aix")){ //$NON-NLS-1$
					// Each platform switch turns its raw code into one of the shared flag values
					// that all platforms return.
					switch (myThreadState) {
					case AIX_RUNNABLE: // Runnable
						myThreadState = 5;
						break;
					case AIX_SUSPENDED: // Suspended
						myThreadState = 1048577;
						break;
					case AIX_CONDVAR_WAIT: // Waiting on condvar
						myThreadState = 129;
						break;
					case AIX_STARTING: // Starting
						myThreadState = 0;
						break;
					default:
						break;
					}
				} else if (platformName.equals("zos")){ //$NON-NLS-1$
					switch (myThreadState) {
						case ZOS_STARTING:	// Starting
							myThreadState = 0;
							break;
						case ZOS_READY:	// ready
							myThreadState = 4;
							break;
						case ZOS_EXITING:	// Exiting
							myThreadState = 2;
							break;
						case ZOS_RUNNING:	// Running
							myThreadState = 5; 
							break;
						case ZOS_STOPPED:
							myThreadState = 2;
							break;
						case ZOS_WAITING:	// Waiting
							myThreadState = 129;
							break;
						case ZOS_SLEEPING:	// Sleeping
							myThreadState = 65;	
							break;
						case ZOS_CONDVAR_WAIT:	// waiting on condvar
							myThreadState = 129;	
							break;
						case ZOS_BLOCKING:	// blocking
							myThreadState = 1025;
							break;
						default:
							break;
					}
				} else if (platformName.equals("linux")) { //$NON-NLS-1$
					switch (myThreadState) {
					case LINUX_RUNNABLE: // Runnable
						myThreadState = 5;
						break;
					case LINUX131_SUSPENDED:
					case LINUX_SUSPENDED: // Suspended (into sigsuspend)
					case LINUX_SUSPENDED_CONVAR: // Suspended and waiting on condvar
						// A Linux thread suspended at a condvar has raw value 0x1010, which is the
						// sum of both bits, and maps to the same value as a plain suspend.
						myThreadState = 1048577;
						break;
					case LINUX131_CONDVAR_WAIT:
					case LINUX_CONDVAR_WAIT: // Waiting on condvar
						myThreadState = 129;
						break;
					default: // Unknown
						// Unlike the other platforms, an unrecognised Linux code is replaced by a
						// fixed value instead of passing through.
						myThreadState = -1160716161;
						break;
					}
				} else if (platformName.equals("windows")) { //$NON-NLS-1$
					switch (myThreadState) {
					case WIN_RUNNABLE: // Runnable
						myThreadState = 5;
						break;
					case WIN_SUSPENDED: // Suspended
					case WIN_SUSPENDED_CONDVAR:
						myThreadState = 1048577;
						break;
					case WIN_CONDVAR_WAIT: // Waiting on condvar
						myThreadState = 129;
						break;
					// Unrecognised AIX, z/OS and Windows codes are returned unchanged.
					default:
						break;
					}
				}
				
				 // Applies only when the mapped value has its low bit set: 5 & 1 is 1, so a
				 // runnable thread with isSleeping nonzero becomes 193, while a starting thread at
				 // 0 is left as is.
				 if (dobj.getReader().getint("isSleeping") != 0 && (myThreadState & 1) != 0) {  //$NON-NLS-1$
					 myThreadState = 193;
				 }

			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			}
		}
		return myThreadState;
	}
}
