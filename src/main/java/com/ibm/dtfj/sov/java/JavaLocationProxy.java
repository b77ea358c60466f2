package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

/**
 * Where a Java stack frame stands: its method, the pc and the source position.
 */
public interface JavaLocationProxy {

	public ImagePointerProxy getAddress() throws CorruptDataException;

	public int getLineNumber() throws DataUnavailable, CorruptDataException;

	public String getFilename() throws DataUnavailable, CorruptDataException;

	public int getCompilationLevel() throws CorruptDataException;

	public JavaMethodProxy getMethod() throws CorruptDataException;
}
