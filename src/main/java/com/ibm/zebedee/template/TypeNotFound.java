/*
 * Checked exception that carries only a message from the caller.
 */
package com.ibm.zebedee.template;

public class TypeNotFound extends Exception
{
	public TypeNotFound(String msg)
	{
		super(msg);
	}
}
