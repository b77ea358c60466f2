package com.ibm.dtfj.sov.image;

/**
 * One signal's handler as recorded in the dump. The isSIG_* tests report the C library's special
 * handler values instead of a function address.
 */
public interface ImageSignalHandlerProxy {

	/**
	 * @return The signal number of the handler
	 */
	public int getSignalNumber();

	/**
	 * @return The signal name of the handler
	 */
	public String getSignalName();
	
	/**
	 * @return The image pointer to the handler
	 */
	public ImagePointerProxy getHandler();
	
	/**
	 * @return if the signal handler is set to SIG_DFL
	 */
	public boolean isSIG_DFL();
	/**
	 * @return if the signal handler is set to SIG_IGN
	 */
	public boolean isSIG_IGN();
	/**
	 * @return if the signal handler is set to SIG_ERR
	 */
	public boolean isSIG_ERR();

}
