/*
 * Declares the view of one process in a dump: JRE locations and version, class path, executable
 * module, native and Java threads, environment, signal details, command line, libraries, signal
 * handlers, locks and runtimes. Methods that may find data missing or damaged declare
 * DataUnavailable or CorruptDataException, so callers must handle both.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.Ras;

import java.util.Iterator;
import java.util.Properties;

public interface ImageProcessProxy {
	
	/**
	 * @return The process JRE home directory
	 */
	public String javaHomeDir();

	/**
	 * @return The process JRE lib directory 
	 */
	public String javaDllDir();
	
	/**
	 * @return The process java version
	 */
	public String javaVersion();
	
	/**
	 * @return The process command line classpath
	 */
	public String classPath();
	
	/**
	 * The returned module's name is cut at its first embedded null past position zero, as
	 * ImageModuleProxy's constructor does.
	 */
	public ImageModuleProxy getExecutable() throws DataUnavailable, CorruptDataException;

	public String getID() throws DataUnavailable, CorruptDataException;
	
	public Iterator getThreads();
	
	
	
	public Iterator getJavaThreads();

	
	public JavaThreadProxy getJavaThread(Long tid);

	
	public boolean getIsJava();
	
	/**
	 * @throws CorruptDataException 
	 */
	public ImageThreadProxy getCurrentThread() throws CorruptDataException;

	public Properties getEnvironment() throws DataUnavailable, CorruptDataException;

	public Iterator getRuntimes();

	public String getSignalName() throws DataUnavailable, CorruptDataException;

	public int getSignalNumber() throws DataUnavailable, CorruptDataException;

	public String getCommandLine() throws DataUnavailable, CorruptDataException;

	public Iterator getLibraries() throws DataUnavailable, CorruptDataException;

	public Iterator getSignalHandlers() throws DataUnavailable;

	public Iterator getLocks();
	
	
	public Ras getRas();
	
	public byte[] getMetaData();

	public int getPointerSize();
}
