package com.ibm.zebedee.template;

/**
 * The interface to be implemented to walk the template type.
 * <p>
 * The TemplateContentHandler is based on the SAXParserInterface; each
 * method provides an event to be handled by a handler as
 * the template type is walked.
 */
public interface TemplateContentHandler
{
	/**
	 * The start of an instance.  This method is called after any prior
	 * corresponding endInstance() and before any subsequent endInstance() is
	 * invoked.  Since instances may be nested, it is possible for multiple
	 * beginInstance() and endInstance() calls be being called before other such
	 * calls in nested instances below are explored.
	 * 
	 * @param instance the address of this instance
	 * @param typeName the name of the type describing this instance
	 */
	void beginInstance(String instance, String typeName);
	
	/**
	 * The end of an instance.  This method is called after any prior
	 * corresponding beginInstance() and before any subsequent beginInstance()
	 * is invoked.
	 */
	void endInstance(String instance, String typeName);
	
	/**
	 * Inform the handler of an integer within the current context.  This is
	 * called between beginInstance and endInstance call for non-union types.
	 * 
	 * @param name the name of the field
	 * @param value the value of the integer
	 */
	void intField(String name, long value);
	
	/**
	 * Inform the handler of a string within the current context.  This is
	 * called between beginInstance and endInstance call for non-union types.
	 * 
	 * @param name the name of the field
	 * @param value the value of the string
	 */
	void strField(String name, String value);
	
	/**
	 * Inform the handler of a boolean within the current context.
	 * called between beginInstance and endInstance call for non-union types.
	 * 
	 * @param name the name of the field
	 * @param value the value of the boolean
	 */
	void booleanField(String name, boolean value);	

	/**
	 * Inform the handler of the beginning of an array.
	 */
	void beginArray(String address, String name);
	
	/**
	 * Inform the handler of the ending of an array.
	 */
	void endArray(String address, String name);
}
