package com.ibm.zebedee.template;

/**
 * Contextual information to aid in type template parsing.  This information
 * might include machine setting information, e.g. the large variant of the
 * application, but equally this could be used to disambiguate conditions, e.g.
 * the user could provide an algorithm to be selected in a union type.
 */
public interface MachineContext
{
	/**
	 * Return the number of bytes consumed in this environment by a pointer of
	 * type void (i.e. a void *)
	 * 
	 * @return the void pointer size
	 */
	int getPointerSize();
}
