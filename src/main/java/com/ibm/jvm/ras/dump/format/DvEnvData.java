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

	public String toString()
	{
		StringBuffer sb = new StringBuffer("\nEnvironment\n==============\n");
		String[] env = getEnvironment();
		for (int i = 0; i < env.length; i++) {
			sb.append(env[i]).append('\n');
		}
		return sb.toString();
	}
}
