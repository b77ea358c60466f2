package com.ibm.zebedee.template;

/**
 * This exception is thrown to indicate an assumption about the type
 * of the location referenced by a TemplatePointer doesn't match the actual
 * type described.  It may be raised when a TemplatePointer call to getChild()
 * is invoked.
 */
public class InvalidType extends Exception
{
}
