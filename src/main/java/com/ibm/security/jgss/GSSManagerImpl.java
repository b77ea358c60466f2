/*
 * Implements the GSS manager in two layers. Mechanism listing and provider registration go to a
 * MechanismRegistry built in the constructor. Names, credentials and contexts are built as
 * GSSNameImpl, GSSCredentialImpl and GSSContextImpl objects, and each one receives this manager.
 * The package-level and public helpers below then turn a mechanism Oid into a MechanismFactory and
 * ask it for the per-mechanism name, credential or context element, and GSSNameImpl reaches its
 * name elements through createNameSpi. The mechanism Oids are static and are built once, when the
 * class loads, from strings passed through decodeString.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import org.ietf.jgss.Oid;

public class GSSManagerImpl
extends
        org.ietf.jgss.GSSManager
{
  //
  // Mechanism Oids
  //

  public static Oid MECH_TYPE_KRB5;

  public static Oid MECH_TYPE_KRB5_RFC1510;

  public static Oid MECH_TYPE_SPKM1;

  public static Oid MECH_TYPE_SPKM2;

  public static Oid MECH_TYPE_SPNEGO;

  //
  // Method overrides
  //
  public Oid[] getMechs()
  {
    // Listing queries and provider additions go straight to the registry; the manager adds no
    // checks or caching of its own.
    return mechRegistry.getMechs();
  }

  public Oid[] getMechsForName(Oid nameType)
  {
    return mechRegistry.getMechsForName(nameType);
  }

  public Oid[] getNamesForMech(Oid mech)
      throws org.ietf.jgss.GSSException
  {
    return mechRegistry.getNamesForMech(mech);
  }

  public org.ietf.jgss.GSSName createName(String nameStr, Oid nameType)
      throws org.ietf.jgss.GSSException
  {
    // Every createName overload passes this manager so the name can later call createNameSpi. The
    // overloads that take a mech argument also canonicalize the new name for that mechanism, and
    // GSSNameImpl substitutes the getKrb5Mech Oid when mech is null.
    return new GSSNameImpl(this, nameStr, nameType);
  }

  public org.ietf.jgss.GSSName createName(byte nameBytes[], Oid nameType)
      throws org.ietf.jgss.GSSException
  {
    return new GSSNameImpl(this, nameBytes, nameType);
  }

  public org.ietf.jgss.GSSName createName(String nameStr, Oid nameType,
                                          Oid mech)
      throws org.ietf.jgss.GSSException
  {
    return new GSSNameImpl(this, nameStr, nameType, mech);
  }

  public org.ietf.jgss.GSSName createName(byte nameBytes[], Oid nameType,
                                          Oid mech)
      throws org.ietf.jgss.GSSException
  {
    return new GSSNameImpl(this, nameBytes, nameType, mech);
  }

  public org.ietf.jgss.GSSCredential createCredential(int usage)
      throws org.ietf.jgss.GSSException
  {
    return new GSSCredentialImpl(this, usage);
  }

  public org.ietf.jgss.GSSCredential createCredential(
      org.ietf.jgss.GSSName aName, int lifetime, Oid mech, int usage)
      throws org.ietf.jgss.GSSException
  {
    return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
  }

  public org.ietf.jgss.GSSCredential createCredential(
      org.ietf.jgss.GSSName aName, int lifetime, Oid mechs[], int usage)
      throws org.ietf.jgss.GSSException
  {
    return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
  }

  public org.ietf.jgss.GSSContext createContext(org.ietf.jgss.GSSName peer,
                                                Oid mech,
                                                org.ietf.jgss.GSSCredential myCred,
                                                int lifetime)
      throws org.ietf.jgss.GSSException
  {
    return new GSSContextImpl(this, peer, mech, myCred, lifetime);
  }

  public org.ietf.jgss.GSSContext createContext(
      org.ietf.jgss.GSSCredential myCred)
      throws org.ietf.jgss.GSSException
  {
    return new GSSContextImpl(this, myCred);
  }

  public org.ietf.jgss.GSSContext createContext(byte contextToken[])
      throws org.ietf.jgss.GSSException
  {
    return new GSSContextImpl(this, contextToken);
  }

  public void addProviderAtFront(java.security.Provider p, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    // Front versus end sets where this provider ranks for the mechanism inside the registry; the
    // manager only forwards the request.
    mechRegistry.addProviderAtFront(p, mech);
  }

  public void addProviderAtEnd(java.security.Provider p, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    mechRegistry.addProviderAtEnd(p, mech);
  }

  //
  // Reads the subject-creds-only setting in a privileged block;
  // defaults to true when it is not set.
  //
  static public boolean useSubjectCredsOnly()
  {
    String val = (String)java.security.AccessController.doPrivileged(
                            new SubjectCredsOnlyAction());
    // The value is parsed with the Boolean(String) constructor, so only text equal to "true",
    // ignoring case, yields true. Any other non-null text, such as "yes" or "1", yields false.
    if (val == null)
      return true;
    else
      return new Boolean(val).booleanValue();
  }

  //
  // Default mechanism used by GSSNameImpl
  //

  static final Oid getKrb5Mech()
  {
    return MECH_TYPE_KRB5;
  }

  //
  // Translate mechanism Oid into its mechanism factory.
  //

  MechanismFactory getMechFactory(Oid oid)
  {
    // Returns whatever the registry holds for the Oid. A null result means the mechanism has no
    // factory, and each create helper below turns that into a BAD_MECH exception.
    return mechRegistry.getFactory(oid);
  }

  //
  // These methods create various elements from the set of CSFs.
  //

  GSSNameSpi createNameSpi(String nameStr, Oid nameType, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    // This method and the six helpers below share one pattern: resolve the factory, raise BAD_MECH
    // through I18NException with the mechanism's string form as the message argument if there is
    // none, then delegate to the matching factory method.
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getNameElement(nameStr, nameType);
  }

  /**
   * GSSNameImpl.importMechName uses this overload for the name bytes cut out of an exported-name
   * token, passing NT_EXPORT_NAME as the type.
   */
  GSSNameSpi createNameSpi(byte[] nameBytes, Oid nameType, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getNameElement(nameBytes, nameType);
  }

  public GSSCredentialSpi createMechCredential(GSSNameSpi name, int initLife,
                                               int acceptLife, int usage,
                                               Oid mech)
      throws org.ietf.jgss.GSSException
  {
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getCredentialElement(
        name, initLife, acceptLife, usage);
  }

  public GSSContextSpi createMechContext(GSSNameSpi myName,
                                         GSSCredentialSpi myCred,
                                         int reqLifetime, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getMechanismContext(myName, myCred, reqLifetime);
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getMechanismContext(myCred);
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech,
                                         org.ietf.jgss.GSSContext peer)
      throws org.ietf.jgss.GSSException
  {
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getMechanismContext(myCred, peer);
  }

  /**
   * The factory is chosen from the mech argument and not from the exported bytes, so the caller
   * must already know which mechanism produced the token.
   */
  public GSSContextSpi createMechContext(byte[] exportedContext, Oid mech)
      throws org.ietf.jgss.GSSException
  {
    MechanismFactory factory = getMechFactory(mech);
    if (factory == null)
      I18NException.throwGSSException(
          org.ietf.jgss.GSSException.BAD_MECH, 0,
          decodeString(""), new String[]{mech.toString()});
    return factory.getMechanismContext(exportedContext);
  }

  public GSSNameImpl createName(GSSNameSpi mechElement)
      throws org.ietf.jgss.GSSException
  {
    // Unlike the public overloads, this wraps an existing mechanism element. The GSSNameImpl
    // constructor stores the element under its own mechanism, so the result is a MechName and isMN
    // returns true.
    return new GSSNameImpl(this, mechElement);
  }

  GSSCredentialImpl wrapCredentialSpi(GSSCredentialSpi mechElement)
      throws org.ietf.jgss.GSSException
  {
    // This is the credential counterpart of the wrapper above: it turns a single mechanism
    // credential element into a GSSCredentialImpl tied to this manager.
    return new GSSCredentialImpl(this, mechElement);
  }

  //
  // Constructor.
  //
  public GSSManagerImpl()
      throws org.ietf.jgss.GSSException
  {
    // Each manager builds its own registry here. Every mechanism lookup in this class goes through
    // it, so the constructor must finish before any other instance method is used.
    mechRegistry = new MechanismRegistry();
  }

  //
  // our mechanism factory registry
  //
  private MechanismRegistry mechRegistry = null;

  /**
   * Runs once, at class load. An exception while building the Oids is caught and written to Debug
   * at level 5 instead of stopping class loading, so callers such as getKrb5Mech can receive null.
   */
  static
  {
    // Initialize the Oids.
    try
    {
      MECH_TYPE_KRB5 = new Oid(decodeString(""));
      MECH_TYPE_KRB5_RFC1510 = new Oid(decodeString(""));
      MECH_TYPE_SPKM1 = new Oid(decodeString(""));
      MECH_TYPE_SPKM2 = new Oid(decodeString(""));
      MECH_TYPE_SPNEGO = new Oid(decodeString(""));
    }
    catch (Exception e)
    {
      new Debug().out(5,
          decodeString("") + e);
    }
  }

  public static final String GSS_PROVIDER_PROPERTY_PREFIX
      = "";
  /**
   * The length is computed from the prefix string itself, so it always matches that string.
   */
  public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN
      = GSS_PROVIDER_PROPERTY_PREFIX.length();

  // xor each character with a rotating five-value key
  private static String decodeString(String s)
  {
    char y[]=s.toCharArray();final int l=y.length;int x=0;
    // The key for each character is picked by its index mod 5. For example, index 6 gives 6 % 5 =
    // 1, so that character is XORed with 114, and index 9 gives 4, so it is XORed with 34. Because
    // XOR undoes itself, running the method twice returns the input.
    do{y[x]^=((x%5)==4)?34:(
      ((x%5)==3)?21:(((x%5)==2)?92:(((x%5)==1)?114:15)));++x;}while(x<l);
    return new String(y);
  }
}
