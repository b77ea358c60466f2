package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class PropertyResource extends I18NResource
{
    private static PropertyResource generalInstance    = null;
    private static PropertyResource exceptionInstance  = null;
    
    public static final String PROPERTIES_FILE = "";
    private static ResourceBundle bundle  = ResourceBundle.getBundle(PROPERTIES_FILE);
    private static Locale locale = bundle.getLocale();
    private String prefix;
    
    /**
     *  Private constructor to prevent outsiders from creating instances. 
     */
    private PropertyResource()
    {        
    }

    private PropertyResource(String prefix)
    {
        this.prefix = prefix;
    }
    
    public static synchronized void setLocale(Locale newLocale)
    {
        if(newLocale == null)
            throw new IllegalArgumentException(decodeText(""));
            
        // Replace the current resource bundle if locales aren't equal
        if(!locale.equals(newLocale))
        {
            locale = newLocale;          
            bundle = ResourceBundle.getBundle(PROPERTIES_FILE, locale);
        }
    }
    
    /**
     *  Returns a general resource instance.
     *
     *  @return A general resource instance.
     */
    public static synchronized PropertyResource getGeneralInstance()
    {
        if(generalInstance != null)
            return generalInstance;
        else
        {
            generalInstance = new PropertyResource(decodeText(""));
            return generalInstance;
        }
    }

    /**
     *  Returns a exception resource instance.
     *
     *  @return A exception resource instance.
     */
    public static synchronized PropertyResource getExceptionInstance()
    {
        if(exceptionInstance != null)
            return exceptionInstance;
        else
        {
            exceptionInstance = new PropertyResource(decodeText(""));
            return exceptionInstance;
        }
    }
    public ResourceBundle getBundle()
    {
        return bundle;
    }
	
	public Locale getLocale()
	{
		return (Locale) locale.clone();
	}

    public String getPrefix()
    {
        return prefix;
    }

    public String getFile()
    {
        return PROPERTIES_FILE;
    }

    /**
     *  Looks up a string from a ResourceBundle using the key "key" and
     *  returns the string.
     *
     *  @param key A String with the key to lookup.
     */
    public String getString(String key)
    {
        if( prefix != null && key != null)
        {
            return bundle.getString(prefix + key);
        }
        else
        {
            return bundle.getString(key);
        }
    }

    /**
     *  Looks up a formatted string from a ResourceBundle using the key "key"
     *  and returns the formatted string.
     *
     *  @param key A String with the key to lookup.
     *  @param args An array of objects.
     */
    public String getFormattedString(String key, Object[] args)
    {
        String rawString;
        if( prefix != null && key != null)
            rawString = bundle.getString(prefix + key);
        else
            rawString =  bundle.getString(key);

        if(args == null)
            return rawString;

        return MessageFormat.format(rawString, args);
    }

    private static String decodeText(String text)
    {
        char[] raw = text.toCharArray();
        int i = 0;
        int len = raw.length;

        do {
            raw[i] ^= ((i % 5) == 0 ?  0x61 : ((i % 5) == 1 ? 0x56 : ((i % 5) == 2 ? 0x6C : ((i % 5) == 3 ? 0x69 : 0x32))));
            i++;
        } while(i < len);

        return new String(raw);
    }

}
