/*
 * Describes one Java stack frame in a core image. The setters fill in the frame's registers and
 * name, and callers read back its pc address, source file, line number and method. setName parses
 * the file name and line number out of the frame name. setPc builds the address pointer that
 * hashCode and equals depend on. setMb records the method-block address that getMethod turns into
 * a method, which it caches: it first looks for a JIT-compiled entry in the runtime's map and
 * otherwise reads the method block from memory.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaLocationEffigy;
import com.ibm.dtfj.sov.java.JavaLocationProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.TreeMap;

public class JavaLocationProxyImpl implements JavaLocationProxy {
	private ImagePointerProxy addressPointer;
	/**
	 * Map taken from the runtime when the location is built, keyed by the decimal string of a
	 * method-block address; it may be null, in which case methods are always read from memory.
	 */
	private TreeMap compiledMethods;
	/**
	 * Cached result of getMethod, also filled by getCompilationLevel; equals compares it, so it
	 * stays null until one of those has run.
	 */
	private JavaMethodProxyImpl method = null;

	private long pc, sp, args, vars;
	private long methodBlockAddress;
	private String name;
	private AddressSpaceProxy context;
	private String myFileName = ""; //$NON-NLS-1$
	/**
	 * -1 is the sentinel for no line number; setName resets both fields for placeholder names.
	 */
	private int myLineNumber = -1 ;

	public JavaLocationProxyImpl(AddressSpaceProxy context) {
		this.context = context;
		compiledMethods = ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).getJITCompiledMethods();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getAddress()
	 */
	public ImagePointerProxy getAddress() throws CorruptDataException {
		// Stays null until setPc has been called.
		return addressPointer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getLineNumber()
	 */
	public int getLineNumber() throws DataUnavailable, CorruptDataException {

		// The sentinel set by setName is reported as unavailable data rather than returned.
		if (myLineNumber == -1) {
			throw new DataUnavailable("line_no not available"); //$NON-NLS-1$
		}else{
			return myLineNumber;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getFilename()
	 */
	public String getFilename() throws DataUnavailable, CorruptDataException {
		return myFileName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getCompilationLevel()
	 */
	public int getCompilationLevel() throws CorruptDataException {
		// Resolves the method on first use so the compilation level comes from its method block.
		if ( method == null ) {
			method = (JavaMethodProxyImpl) getMethod();
		}
		return method.getCompilationLevel();
	}

	public String toString() {
		// A null name is printed the same as a pseudo frame, so toString works before setName has
		// been called.
		if ( name == null || name.equals("pseudo frame")) { //$NON-NLS-1$
			return "pseudo frame"; //$NON-NLS-1$
		} else {
			return name + " mb 0x" + Long.toHexString(methodBlockAddress) //$NON-NLS-1$
				+ " pc 0x" + Long.toHexString(pc) //$NON-NLS-1$
				+ " sp 0x" + Long.toHexString(sp) //$NON-NLS-1$
				+ " args 0x" + Long.toHexString(args) //$NON-NLS-1$
				+ " vars 0x" + Long.toHexString(vars); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.dtfj.sov.java.JavaLocationProxy#getMethod()
	 */
	public JavaMethodProxy getMethod() throws CorruptDataException {
		try {
			// A pseudo frame's method is built once and kept even if setMb later changes the
			// address.
			if (name.equals("pseudo frame")) {  //$NON-NLS-1$
				if (method == null) {
					method = new JavaMethodProxyImpl(methodBlockAddress,
							context, name);
				}
			} else if (method != null) {
				// Re-resolves only when setMb has moved the frame to a different method block
				// since the cached method was built.
				if (methodBlockAddress != method.getAddress()) {
					if (compiledMethods != null) {
						// Keys are decimal strings, so a method block at 0x1000 is looked up as
						// "4096".
						method = (JavaMethodProxyImpl)compiledMethods.get(String.valueOf(methodBlockAddress));
						if (method == null) {
							method = new JavaMethodProxyImpl(methodBlockAddress,
									context, name);
						}
					} else {
						method = new JavaMethodProxyImpl(methodBlockAddress,
								context, name);
					}
				}
			} else {
				if (compiledMethods != null) {
					method = (JavaMethodProxyImpl)compiledMethods.get(String.valueOf(methodBlockAddress));
					if (method == null) {
						method = new JavaMethodProxyImpl(methodBlockAddress,
								context, name);
					}
				} else {
					method = new JavaMethodProxyImpl(methodBlockAddress,
							context, name);
				}
			}
		} catch (MemoryAccessException e) {
			// Memory read failures reach callers as CorruptDataException that carries the failing
			// pointer.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e
					.getMessage()));
		}
		return method;
	}

	public void setMb(long mb) {
		methodBlockAddress = mb;
	}

	public void setPc(long pc) {
		this.pc = pc;
		// The address pointer is rebuilt on every call, so getAddress, hashCode and equals always
		// reflect the latest pc.
		addressPointer = new ImagePointerProxy(pc, context);
	}

	public void setSp(long sp) {
		this.sp = sp;
	}

	public void setArgs(long args) {
		this.args = args;
	}

	public void setVars(long vars) {
		this.vars = vars;
	}

	public ImagePointerProxy getBasePointer() {
		// A new pointer is built on each call from the stored sp value.
		return new ImagePointerProxy(sp, context);
	}

	/** 
	 * Pull out the filename and line number from the string and set the variables
	 */
	public void setName(String name){
		this.name=name;
		// These placeholder names carry no source position, so the file name becomes empty and the
		// line number becomes the -1 sentinel.
		if (name.equals("pseudo frame") || name.equals("__unknown__") || name.equals("empty frame")) {	  //$NON-NLS-1$
			myFileName = "";
			myLineNumber = -1; 
		}else{
			// Set the line number if it's there:
			if (name.indexOf(':')>0) {
				// For "Foo.run(Foo.java:42)" the file name is the text between '(' and ':', here
				// "Foo.java".
				myFileName=name.substring(name.indexOf('(')+1,name.indexOf(':'));
				
				String s=name.substring(name.indexOf(':')+1,name.indexOf(')'));
				if (!s.equals("Compiled method")) { //$NON-NLS-1$
					// A text other than "Compiled method" must be an integer; otherwise
					// Integer.parseInt throws NumberFormatException and setName fails.
					myLineNumber=Integer.parseInt(s);
				}else{
					myLineNumber = -1; 
				}
			}else{
				// With no colon, the whole text inside the parentheses becomes the file name, so
				// "(Native Method)" gives "Native Method".
				myFileName=name.substring(name.indexOf('(')+1,name.indexOf(')'));
				myLineNumber = -1; 
			}
		}
	}

	public int hashCode() {
		// Uses context and the pc pointer only, so two locations that compare equal also hash
		// equal.
		return context.hashCode() ^ addressPointer.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof JavaLocationEffigy) {
			JavaLocationEffigy jle = (JavaLocationEffigy) obj;
			// An unresolved method matches only another unresolved method. Only effigies can match,
			// so a bare proxy never compares equal.
			return context.equals(((JavaLocationProxyImpl) jle.getProxy()).context)
					&& addressPointer
							.equals(((JavaLocationProxyImpl) jle.getProxy()).addressPointer)
					&& (method == null ? ((JavaLocationProxyImpl) jle.getProxy()).method == null
							: method.equals(((JavaLocationProxyImpl) jle.getProxy()).method));
		} else {
			return false;
		}
	}
}
