package com.ibm.zebedee.template;

/**
 * A pointer comprises a pointer-type.  For the purposes of tracing, this wraps
 * an integer and, when asked, indicates if the location pointed to is valid
 * (readable) in the dump, resolving it against any library dumps where
 * necessary.  Further, the pointer type can be assigned as a string, void,
 * or specific typed pointer.  This can be used to represent the pointer,
 * and to walk an instance pointed to by the pointer.
 * <p>
 * The class is designed to assist
 * in the navigation of untyped memory location to a case where the type
 * is known, for example a pointer that can point to one of a number of
 * alternative types.  This simplifies the definition of filters too -
 * permitting the navigation to focus on a field within the struct.
 */
public
class TemplatePointer extends TemplateField 
{	
	/**
	 * Return the address associated with this type, wrapping the appropriate
	 * location in the underlying data.
	 * @return address
	 */
	public long getAddress()
	{
		throw new Error("to be completed!");	
	}

	/**
	 * Return the instance of the object pointed to by the pointer.
	 * @throws InvalidType 
	 */
	public TemplateInstance getChild() 
		throws ConditionFailed, InvalidType
	{
		throw new Error("to be completed!");
	}
}
