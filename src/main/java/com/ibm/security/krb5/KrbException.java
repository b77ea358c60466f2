package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This represents a Kerberos-related exception.
 *
 * @see java.lang.Exception
 */

public class KrbException extends Exception {

   private static final long serialVersionUID = 2128533996461728859L;

   /**
    * The Kerberos status code.
    *
    * @serial
    */
   private int returnCode;

   /**
    * The message associated with this error, taken from a localized
    * message bundle or given literally.
    *
    * @serial
    */
   private String message;

   /**
    * Constructor to create a KrbException with an error message index into
    * the exception resource bundle, reported under the given class name.
    */
   protected KrbException(String className,
                          String key,
                          Object[] params) {
      this(key, params);
      if (className != null)
         this.className = className;
   }

   /**
    * This constructor creates a KrbException with the integer that represents
    * the kerberos status code. The message associated with the exception is
    * looked up from a localized message bundle based on that code.
    *
    * @param className the class name reported by this exception
    * @param returnCode the integer that represents the kerberos status code
    */

   protected KrbException(String className,
                          int returnCode) {
      this(returnCode);
      if (className != null)
         this.className = className;
   }

   /**
    * This constructor creates a KrbException with an integer {returnCode}
    * and an index into the exception resource bundle containing localized
    * error messages.
    *
    * The index is passed in as a string, but is looked up in the localized
    * message catalog, and a message is returned, which is based on
    * the default locale for the JVM.
    */
   protected KrbException(String className,
                          int returnCode,
                          String key,
                          Object[] params) {
      this(returnCode, key, params);
      if (className != null)
         this.className = className;
   }

   /**
    * This constructor creates a KrbException with a key or a literal
    * message, reported under the given class name.
    *
    * @param key a unique key for the message text, or the message itself
    * @param appendNewLine if true, key is used as the message as it is
    */
   protected KrbException(String className,
                          String key,
                          boolean appendNewLine) {
      this(key, appendNewLine);
      if (className != null)
         this.className = className;
   }

   /**
    * Creates a KrbException whose message is looked up from the exception
    * resource bundle.
    * @param key a unique key for the message text
    * @param params a parameter list to the formatted message text
    *
    */
   public KrbException(String key, Object[] params) {
      if (key == null)
         return;

      PropertyResource propertyResource = PropertyResource.getExceptionInstance();
      if (params != null) {
         message = propertyResource.getFormattedString(key, params);
      } else {
         message = propertyResource.getString(key);
      }
   }

   /**
    * Constructor which takes an integer that contains the kerberos status
    * code (<tt>returnCode</tt>). The message is the one associated with
    * that code.
    *
    * @param returnCode is the kerberos status code
    */
   public KrbException(int returnCode) {
      this.returnCode = returnCode;
      this.message = errorMessage(returnCode);
   }

   /**
    * Constructor which takes an integer that contains the kerberos status
    * code (<tt>returnCode</tt>) and the KRBError it came with. The message
    * is the one associated with that code.
    *
    * @param returnCode is the kerberos status code
    */
   public KrbException(int returnCode, KRBError err) {
      this.returnCode = returnCode;
      this.message = errorMessage(returnCode);
      this.krbError = err;
   }

   /**
    * This constructor creates a KrbException with an integer that represents
    * the kerberos status code and a message key with optional parameters.
    *
    */
   public KrbException(int returnCode,
                       String key,
                       Object[] params) {
      this(key, params);
      this.returnCode = returnCode;
   }

   /**
    * This constructor creates a KrbException with an integer that represents
    * the kerberos status code and a key or a literal message.
    *
    */

   public KrbException(int returnCode,
                       String key,
                       boolean appendNewLine) {
      if (appendNewLine)
         message = key;
      else
         message = PropertyResource.getExceptionInstance().getString(key);

      this.returnCode = returnCode;
   }

   /**
    * This constructor creates a KrbException with a key or a literal
    * message.
    *
    *
    * @param key a unique key for the message text, or the message itself
    * @param appendNewLine if true, key is used as the message as it is
    */

   public KrbException(String key,
                       boolean appendNewLine) {
      if (appendNewLine)
         message = key;
      else
         message = PropertyResource.getExceptionInstance().getString(key);
   }

   /**
    *  Creates a KrbException using a message from the given i18n resource.
    */

   public KrbException(String key,
                       Object[] params,
                       I18NResource res) {
      if (key == null || res == null)
         return;

      if (params != null) {
         message = res.getFormattedString(key, params);
      } else {
         message = res.getString(key);
      }
   }

   /**
    *  Creates a KrbException with a status code, using a message from
    *  the given i18n resource.
    */

   public KrbException(int returnCode,
                       String key,
                       Object[] params,
                       I18NResource res) {
      this(key, params, res);
      this.returnCode = returnCode;
   }

   /**
    * Returns the Kerberos status code.
    *
    * @see #returnCode
    */
   public int returnCode() {
      return returnCode;
   }

   /**
    * The KRBError this exception was created with, if any.
    */

   private KRBError krbError = null;


   public KRBError retrieveKrbError() {
      return krbError;
   }


   /**
    * Returns the localized message text for the Kerberos status code.
    *
    * @see #message
    */

   public String returnCodeMessage() {
      return errorMessage(returnCode);
   }

   /**
    * Returns the message associated with one of the Kerberos return codes.
    */

   public static String errorMessage(int code) {

      String result = null;
      String key = null;
      PropertyResource propertyResource = PropertyResource.getExceptionInstance();
      key = Krb5.getErrorMessageKey(code);
      if (key != null) {
         result = propertyResource.getString(key);
      }
      return result;
   }


   /**
    * Formats the class name, status code and message of this exception.
    */
   public String toString() {
      PropertyResource propertyResource = PropertyResource.getGeneralInstance();
      String result = "";
      if (message != null) {
         result = propertyResource.getFormattedString(decodeString(""),
                                                      new Object[] {className,
                                                            new Integer(returnCode),
                                                            message});
      } else {
         result = propertyResource.getFormattedString(decodeString(""),
                                                      new Object[] {className,
                                                            new Integer(returnCode)});
      }
      return result;
   }

   /**
    * Returns a message for this exception.
    *
    */

   public String getMessage() {
      return toString();
   }


   private String className = decodeString(""); // the class name reported by toString()

   // Reverses the XOR encoding of the string constants in this class.
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int pos = 0;
      do {
         int key;
         switch (pos % 5) {
            case 0:
               key = 122;
               break;
            case 1:
               key = 54;
               break;
            case 2:
               key = 38;
               break;
            case 3:
               key = 103;
               break;
            default:
               key = 76;
               break;
         }
         chars[pos] = (char) (chars[pos] ^ key);
         pos++;
      } while (pos < chars.length);
      return new String(chars);
   }
}
