/*
 * Reads one method block from a core image and exposes the method's declaring class, name,
 * signature, modifiers, JIT compilation level, bytecode section and compiled-code section. Each
 * constructor binds a DataObject to the method-block address and, unless the frame is a
 * placeholder, calls fixup. fixup reads the block's fields and, for compiled methods, calls
 * setCompiledSections, which uses the start and end bounds given to the four-argument constructor.
 * Bytecode sections are read again on every call, while compiled sections are built once during
 * construction.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.imp.ImagePointerEffigy;
import com.ibm.dtfj.sov.imp.JavaMethodEffigy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaMethodProxy;

import java.util.Iterator;
import java.util.Vector;

public class JavaMethodProxyImpl implements JavaMethodProxy {

	private AddressSpaceProxy context;
	private DataObject myDataObject;

	//The method block as stored in memory
	private StructuredDataLocator myReader;

	private JavaClassProxyImpl myDeclaringClass;
	private String mySignature = null;
	/**
	 * Access flags read by fixup from member.access; stay zero for placeholder frames.
	 */
	short myModifiers;
	private String myName = null;
	private long address;
	/**
	 * Always one of the three JIT constants below, as chosen by fixup.
	 */
	private int compilationLevel;

	/**
	 * JIT_FULLOPT_COMPILATION is tested as a bit in the raw CompiledCodeFlags word; the other two
	 * are whole-value levels.
	 */
	static final int JIT_Not_Compiled = 0;
	static final int JIT_FAST_COMPILATION = 1;
	static final int JIT_FULLOPT_COMPILATION = 8;

	// TODO fix up offset and staticAddress
	long offset;
	long staticAddress;
	/**
	 * Start and end both zero mean no bounds are known for the compiled code.
	 */
	long start = 0;
	long end = 0;

	/**
	 * Filled only by setCompiledSections, which appends on every call, so calling it a second time
	 * adds a second entry.
	 */
	Vector compiledSections = new Vector();

	/**
	 * Called by JavaLocationProxy. JIT compiled or interpreted methods
	 * @param address
	 * @param context
	 * @param name
	 * @throws CorruptDataException
	 */
	public JavaMethodProxyImpl(long address, AddressSpaceProxy context, String name) throws MemoryAccessException, CorruptDataException{
		this.address = address;
		myDataObject=new DataObject(null,"methodblock", context); //$NON-NLS-1$
		myDataObject.setAddress(address);
		this.context=context;
		myReader=myDataObject.getReader();
		// Placeholder frames skip fixup, so the declaring class stays null and the signature stays
		// null.
		if (name.equals("__unknown__")) { //$NON-NLS-1$
			myName = "__unknown__"; //$NON-NLS-1$
		} else if (address!=0) {
				fixup();
		} else {
			myName = "pseudo frame"; //$NON-NLS-1$
		}
	}

	/**
	 * Reads the method block at the given address
	 * @param address
	 * @param context
	 * @throws CorruptDataException
	 */
	public JavaMethodProxyImpl(long address, AddressSpaceProxy context) throws MemoryAccessException, CorruptDataException{
		this.address = address;
		this.context=context;
		myDataObject=new DataObject(null,"methodblock", context); //$NON-NLS-1$
		myDataObject.setAddress(this.address);
		myReader=myDataObject.getReader();
		fixup();
	}

	/**
	 * Reads the method block at the given address, with the bounds of its compiled code
	 * @param address
	 * @param context
	 * @param start
	 * @param end
	 * @throws CorruptDataException
	 */
	public JavaMethodProxyImpl(long address, AddressSpaceProxy context, long start, long end) throws MemoryAccessException, CorruptDataException{
		this.address = address;
		this.context=context;
		myDataObject=new DataObject(null,"methodblock", context); //$NON-NLS-1$
		myDataObject.setAddress(this.address);
		myReader=myDataObject.getReader();
		this.start = start;
		this.end = end;
		fixup();
	}

	/**
	 * Set up stuff common to all constructors
	 * @throws CorruptDataException
	 * @throws MemoryAccessException
	 */
	private void fixup() throws CorruptDataException, MemoryAccessException {
		// The declaring class is read from a child DataObject at member.clazz inside this method
		// block.
		myDeclaringClass = new JavaClassProxyImpl(new DataObject( myDataObject , "member.clazz", context), context); //$NON-NLS-1$
		mySignature = myReader.getString("member.signature"); //$NON-NLS-1$
		myName = myReader.getString("member.name"); //$NON-NLS-1$
		myModifiers= myReader.getshort("member.access"); //$NON-NLS-1$

		//		compilation status
		int cflags = myReader.getint("xe.jit_data.CompiledCodeFlags"); //$NON-NLS-1$
		// Raw flags of 0 give level 0, flags 9 give level 8 because bit 8 is set, and flags 2 give
		// level 1.
		if (cflags==JIT_Not_Compiled) {
			compilationLevel=JIT_Not_Compiled;
		} else {	//compilationLevel = 1 or 8
			if ((cflags & JIT_FULLOPT_COMPILATION) != 0) {
				compilationLevel=JIT_FULLOPT_COMPILATION;
			} else {
				compilationLevel=JIT_FAST_COMPILATION;
			}
			// Called only after compilationLevel is set, because setCompiledSections checks it.
			setCompiledSections();
		}
	}



	public Iterator getBytecodeSections() {
		Vector bytecodeSections = new Vector();
		try {
			long offset = 0;
			int bcOffset = 0;
			// The code pointer and length are read fresh on each call; nothing is cached.
			long code =  myReader.getlong("(long)code"); //$NON-NLS-1$
			short codeLength = myReader.getshort("code_length"); //$NON-NLS-1$
			final String ignorableRestrictionId = null;
			ImagePointerEffigy bcStart = (ImagePointerEffigy)
				Effigy.create( "ImagePointerEffigy",  //$NON-NLS-1$
						new ImagePointerProxy(code, context), 
						context, context.getPlatformName());
			bytecodeSections.add( new ImageSectionImpl( bcStart, codeLength, "ByteCode Section : ",   //$NON-NLS-1$
					false, false, false, false));
		} catch (CorruptDataException e2) {
			// On failure, the returned iterator holds a corrupt-data entry instead of a section,
			// so callers must check each element's type.
			bytecodeSections.add(new CorruptDataImpl(e2.getMessage()));
		} catch (MemoryAccessException e) {
			bytecodeSections.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return bytecodeSections.iterator();
	}

	public Iterator getCompiledSections() {
		return compiledSections.iterator();
	}

	public void setCompiledSections(){
		if (compilationLevel>0) { //section is compiled
			// Bounds of zero, as left by the two- and three-argument constructors, produce a
			// corrupt-data entry pointing at the method block instead of a section.
			if (start==0 && end ==0){
				ImagePointerEffigy ptr = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", new ImagePointerProxy(address, context), context, context.getPlatformName());  //$NON-NLS-1$
				compiledSections.add(new CorruptDataImpl(ptr, "No entry in the AVL tree of committed code for the compiled method at (0x"+Long.toHexString(address)+")"));  //$NON-NLS-1$
			} else {
				ImagePointerEffigy ptr = (ImagePointerEffigy)Effigy.create("ImagePointerEffigy", new ImagePointerProxy(start, context), context, context.getPlatformName());  //$NON-NLS-1$
				// The section length is the byte distance between the bounds; for example, start
				// 0x2000 and end 0x2400 give 1024.
				compiledSections.add( new ImageSectionImpl( ptr, 
						end - start, 
						"Compiled Code Section : ",   //$NON-NLS-1$
						false, false, false, false));
				
			}
		}
	}

	/**
	 *  @see com.ibm.dtfj.sov.java.JavaMethodProxy#getModifiers()
	 */
	public int getModifiers() throws CorruptDataException {
		return myModifiers;
	}
	/**
	 *  @see com.ibm.dtfj.sov.java.JavaMethodProxy#getDeclaringClass()
	 */
	public JavaClassProxy getDeclaringClass() throws DataUnavailable {
		// Null only for placeholder frames built as "__unknown__" or at address 0, since fixup
		// never ran for them.
		if (myDeclaringClass == null)
			throw new DataUnavailable("Class that declared this method is missing"); //$NON-NLS-1$
		return myDeclaringClass;
	}
	/**
	 *  @see com.ibm.dtfj.sov.java.JavaMethodProxy#getName()
	 */
	public String getName() throws CorruptDataException {
		return myName;
	}

	public long getAddress() {
		return address;
	}
	
	/**
	 *  @see com.ibm.dtfj.sov.java.JavaMethodProxy#getSignature()
	 */
	public String getSignature() {
		return mySignature;
	}

	public int hashCode() {
		// Hashes the DataObject that equals compares, which keeps the two methods consistent.
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		boolean isSame = false;
		// An effigy is unwrapped to its proxy, so an effigy and a bare proxy for the same method
		// block compare equal.
		if (obj instanceof JavaMethodEffigy)
			isSame = ((JavaMethodProxyImpl)((JavaMethodEffigy)obj).getProxy()).myDataObject.equals(myDataObject);
		else if (obj instanceof JavaMethodProxyImpl) {
			isSame = ((JavaMethodProxyImpl) obj).myDataObject.equals(myDataObject);
		}
		return isSame;
	}

	public int getCompilationLevel() {
		return compilationLevel;
	}


}
