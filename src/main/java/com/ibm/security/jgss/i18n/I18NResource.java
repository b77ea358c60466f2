package com.ibm.security.jgss.i18n;

/**
 * Base of the JGSS message resources.
 */
public abstract class I18NResource
{
}
