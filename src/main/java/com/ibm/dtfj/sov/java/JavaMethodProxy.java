package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;

import java.util.Iterator;

/**
 * A method of a Java class, with its bytecode and any JIT-compiled code.
 */
public interface JavaMethodProxy {

	public String getName() throws CorruptDataException;

	public String getSignature() throws CorruptDataException;

	public int getModifiers() throws CorruptDataException;

	public JavaClassProxy getDeclaringClass() throws CorruptDataException, DataUnavailable;

	public Iterator getBytecodeSections();

	public Iterator getCompiledSections();
}
