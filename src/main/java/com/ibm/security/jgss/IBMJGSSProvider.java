/*
 * Defines the JCA security provider for this GSS package. Its constructor registers the name,
 * version 1.42 and description through java.security.Provider, then runs
 * ProviderRegistrationAction with this provider inside a privileged block and logs a message at
 * level 8. The static getters supply class names and the Kerberos mechanism Oid to the package.
 */
package com.ibm.security.jgss;

import java.security.Provider;

import org.ietf.jgss.Oid;

//
// The provider object!!!
//
public final class IBMJGSSProvider
extends
        Provider
{
  //
  // Important constants defined about this provider's features
  //
  private static final String className
      = "";
  private static final double version = 1.42;
  private static final String info = "";

  private static final String krb5FactoryClassName
      = "";
  private static final long   serialVersionUID       = 6437681802234928047L;

  public IBMJGSSProvider()
  {

    super(decodeString(""), version, decodeString(""));

    // doPrivileged makes the registration run with this class's permissions instead of those of
    // whatever code constructed the provider.
    java.security.AccessController.doPrivileged(
        new ProviderRegistrationAction(this));
    new Debug().out(8,
                    decodeString(""));
  }

  //
  // Getter methods.
  //
  static final String getClassName()
  {
    return decodeString("");
  }

  static final Oid getKrb5Oid()
  {
    // Returns the manager's static Oid, so it is null if GSSManagerImpl's static block failed to
    // build it.
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  static String getKrb5FactoryClassName()
  {
    return decodeString("");
  }

  // xor each character with a rotating five-value key
  private static String decodeString(String s)
  {
    char y[]=s.toCharArray();final int l=y.length;int x=0;
    do{y[x]^=((x%5)==4)?35:(
      ((x%5)==3)?42:(((x%5)==2)?93:(((x%5)==1)?123:75)));++x;}while(x<l);
    return new String(y);
  }
}
