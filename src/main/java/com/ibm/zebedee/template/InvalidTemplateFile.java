package com.ibm.zebedee.template;

/**
 * This exception is thrown when a template XML file is found to be invalid.
 */
public class InvalidTemplateFile extends Exception
{
    /**
     * The message holds the parser detail. TemplatePackage.getType adds it to the text of a
     * TypeNotFound.
     */
    public InvalidTemplateFile(String msg)
    {
        super(msg);
    }
}
