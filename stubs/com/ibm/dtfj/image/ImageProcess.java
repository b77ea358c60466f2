/*
 * Stand-in for the image API type com.ibm.dtfj.image.ImageProcess, which is not in this tree and which
 * com.ibm.dtfj.sov implements. It holds only the members the tree implements or calls.
 */
package com.ibm.dtfj.image;

import java.util.Iterator;
import java.util.Properties;

public interface ImageProcess {

    String getCommandLine() throws DataUnavailable, CorruptDataException;

    ImageThread getCurrentThread() throws CorruptDataException;

    Properties getEnvironment() throws DataUnavailable, CorruptDataException;

    ImageModule getExecutable() throws DataUnavailable, CorruptDataException;

    String getID() throws DataUnavailable, CorruptDataException;

    Iterator getLibraries() throws DataUnavailable, CorruptDataException;

    int getPointerSize();

    Iterator getRuntimes();

    Iterator getSignalHandlers() throws DataUnavailable;

    String getSignalName() throws DataUnavailable, CorruptDataException;

    int getSignalNumber() throws DataUnavailable, CorruptDataException;

    Iterator getThreads();
}
