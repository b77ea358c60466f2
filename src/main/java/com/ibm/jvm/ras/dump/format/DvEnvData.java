package com.ibm.jvm.ras.dump.format;

/**
 * The environment of a process as the dump holds it.
 */
public abstract class DvEnvData
{
	/**
	 * @return the environment variables as "NAME=VALUE" strings
	 */
	public abstract String[] getEnvironment();
}
