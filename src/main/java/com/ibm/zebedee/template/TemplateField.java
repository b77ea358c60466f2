package com.ibm.zebedee.template;

/**
 * This classes the top of a hierarchy used to navigate types.
 */
public abstract class TemplateField
{
	/**
	 * For composite objects, fetch a list of the constituent sub-fields.  This
	 * method returns an empty array
	 * for object that have no internal fields, for example basic types such as
	 * TemplateByte and TemplateInteger.  Pointers explicitly return an empty
	 * array, as navigation through the pointer will return the TemplateInstance
	 * for the underlying type.
	 * <p>
	 * Note that for TemplateInstances, an instance itself must first be
	 * located.  Thus the TemplateInstance needs to evaluate the union criteria
	 * to extract an active child.
	 * 
	 * @return the array of fields within this container
	 */
	public TemplateField[] getFields()
	{
		// Leaf fields get a fresh zero-length array and never null, so callers can iterate without
		// a null check.
		return new TemplateField[0];
	}

	/**
	 * Find the offset for this field relative to the start of the containing
	 * instance.
	 * 
	 * @return the offset
	 */
	public int getOffset()
	{
		throw new Error("tbc");
	}
	
	/**
	 * Throws an Error rather than using the assert statement, so the check runs whether or not the
	 * JVM enables assertions.
	 */
	static void Assert(boolean cond)
	{
		if (!cond)
		{
			throw new Error("assert failed");
		}
	}
}
