package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class implements the mechanism factory SPI for the Krb v5
 * mechanism.
 *
 *
 */

public final class Krb5MechFactory implements MechanismFactory {


    // The OID for the Krb v5 mechanism implemented here.
    private static final Oid krb5Oid = GSSManagerImpl.MECH_TYPE_KRB5;


    /**
     * Returns the default <code>Provider</code> for this mechanism;
     * there is none, so this is always null.
     *
     * @return The Provider value
     */
    static Provider defaultProvider() {
        return null;
    }

    /**
     * Returns the mech type that this factory represents.
     *
     * @return The krb5Oid.
     */

    static Oid getKrb5Oid() {
        return krb5Oid;
    }

    /**
     * This routine returns the OID for the mechanism that this plugin module
     * supports.
     *
     * @return The Oid value
     */
    public Oid getMechanismOid() {
        return getKrb5Oid();
    }



    /**
     * Returns the Provider for this particular mechanism.
     *
     * @return The Provider value
     *
     */

    public Provider getProvider() {

        // our mechanism does not support a provider
        return null;
    }


    /**
     * This method returns the NameTypes that the plugin module supports.
     *
     * @return The NameTypes value
     *
     */
    public Oid[] getNameTypes() {

        // We support the default name types
        return Krb5NameElement.getNameTypes();
    }

    /**
     * This method creates a CredElement to contain a cred.
     *
     * @param name a <code>GSSNameSpi</code> value
     * @param initLifetime an <code>int</code> value
     * @param acceptLifetime an <code>int</code> value
     * @param usage an <code>int</code> value
     * @return a <code>GSSCredentialSpi</code> value
     * @exception GSSException If the CredElement cannot be created.
     *
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
                                                 int acceptLifetime, int usage) throws GSSException {

        if ((name != null) && !(name instanceof Krb5NameElement)) {
            name = this.getNameElement(name.toString(), name.getStringNameType());
        }

        Krb5CredElement cred = new Krb5CredElement((Krb5NameElement) name, initLifetime, acceptLifetime, usage);

        SecurityManager security;
        if((security = getSecurityManager()) == null) {
            return cred;
        }

        // The permissions are checked against the name resolved by the
        // credential element; the requested name only decides how a
        // denied accept permission is reported.
        //
        Krb5CredElement credElement = (Krb5CredElement) cred;

        Krb5NameElement actualName = (Krb5NameElement) credElement.getName();

        switch (usage) {
        case 1:
            // This case is for initiate only.
            checkServiceNamePermission(security, actualName, (Krb5NameElement) name);
            break;
        case 2:
            // This case is for accept only.
            checkNamePermission(security, actualName, (Krb5NameElement) name);
            break;
        default:
            // This case is for both initiate and accept.
            checkServiceNamePermission(security, actualName, (Krb5NameElement) name);
            checkNamePermission(security, actualName, (Krb5NameElement) name);

        }

        return cred;
    }

    /**
     * This method creates the element that contains the representation of the
     * principal name.
     *
     * @param nameStr a <code>String</code> value
     * @param nameOid an <code>Oid</code> value
     * @return an internal representation of a name of the plug-in.
     * @exception GSSException If the name element cannot be created.
     *
     */
    public GSSNameSpi getNameElement(String nameStr, Oid nameOid) throws GSSException {
        Krb5NameElement nameElt = new Krb5NameElement(nameStr, nameOid);
        return nameElt;
    }

    /**
     * This method creates the element that contains the representation of the
     * name.
     *
     * @param name an arbitrary byte array containing the exported representation of a mechanism name element
     * @param nameOid an <code>Oid</code> value
     * @return an internal representation of a name of the plug-in.
     * @exception GSSException If the name element cannot be created.
     *
     */

    public GSSNameSpi getNameElement(byte[] name, Oid nameOid) throws GSSException {
        Krb5NameElement exportedNameElt = new Krb5NameElement(name, nameOid);
        return exportedNameElt;
    }

    /**
     * This method is invoked to get the context for a GSS plugin.
     *
     * @param name a <code>GSSNameSpi</code> value
     * @param cred a <code>GSSCredentialSpi</code> value
     * @param lifetime an <code>int</code> value
     * @return a <code>GSSContextSpi</code> value
     * @exception GSSException If a bad name or credential is supplied or the context cannot be created
     *
     */
    public GSSContextSpi getMechanismContext(GSSNameSpi name,
                                             GSSCredentialSpi cred, int lifetime)
        throws GSSException {

        if (name == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, decryptString(""));

        if (! (name instanceof Krb5NameElement))
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, decryptString(""));

        if (cred != null) {
            if (! (cred instanceof Krb5CredElement))
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
        }

        return new Krb5ContextElement((Krb5NameElement) name, (Krb5CredElement) cred, lifetime);
    }



    /**
     * This method is invoked to get the context for a GSS plugin.
     *
     * @param cred a <code>GSSCredentialSpi</code> value
     * @return a <code>GSSContextSpi</code> value
     * @exception GSSException If a bad credential is supplied or the context cannot be created
     *
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred)
        throws GSSException {

        if (cred != null) {
            if (! (cred instanceof Krb5CredElement))
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
        }

        return new Krb5ContextElement((Krb5CredElement) cred);
    }

    /**
     * This method is invoked to get the context for a GSS plugin.
     *
     * @param cred a <code>GSSCredentialSpi</code> value
     * @param context a <code>GSSContext</code> value
     * @return a <code>GSSContextSpi</code> value
     * @exception GSSException If a bad credential is supplied or the context cannot be created
     *
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext context)
        throws GSSException {

        if (cred != null) {
            if (! (cred instanceof Krb5CredElement))
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decryptString(""));
        }

        return new Krb5ContextElement((Krb5CredElement) cred, context);
    }


    /**
     * This method is invoked to construct a context for a GSS plugin from a
     * previously established context which was exported by the context's own
     * <i>export()</i> method.
     *
     * @param importedContext a byte array containing a previously exported
     *        context.
     * @return a <code>GSSContextSpi</code> object representing the imported
     *        context.
     * @exception GSSException If the context cannot be imported.
     *
     */
    public GSSContextSpi getMechanismContext(byte [] importedContext)
        throws GSSException {
        return new Krb5ContextElement(importedContext);
    }

    /**
     *  Returns the installed security manager when only Subject credentials
     *  are used, otherwise null.
     */

    static SecurityManager getSecurityManager() {
        // Get the installed security manager
        if (GSSManagerImpl.useSubjectCredsOnly()) {
            return System.getSecurityManager();
        }
        return null;
    }

    private void checkServiceNamePermission(SecurityManager security,
                                            Krb5NameElement actualName,
                                            Krb5NameElement reqName) {

        // Checks the ServicePermission built from the service instance
        // of the resolved name.
        String srvInstance = actualName.getKrbServiceInstance();
        StringBuffer service = new StringBuffer(decryptString(""));
        service.append(srvInstance);
        service.append("");
        service.append(srvInstance);

        ServicePermission sp = new ServicePermission(service.toString(),
                                                     decryptString(""));
        security.checkPermission( sp );

    }

    private void checkNamePermission(SecurityManager security, Krb5NameElement actualName, Krb5NameElement reqName) {

        ServicePermission sp = new ServicePermission(actualName.toString(),
                                                     decryptString(""));
        try {
            security.checkPermission( sp );
        } catch (SecurityException e) {
            if (reqName != null) { // Name specified by caller to obtain a credential
                throw e;
            } else { // Otherwise report a new SecurityException
                I18NException.throwSecurityException(decryptString(""));
            }
        }

    }

    // XOR-decodes an obfuscated string; the first character is always decoded
    private static String decryptString(String codedString) {
        char[] workChars = codedString.toCharArray();
        int limit = workChars.length;
        int i = 0;
        do {
            workChars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '8' : '>' : 'y' : '_' : '0';
            i++;
        } while (i < limit);
        return new String(workChars);
    }
}
