/*
 * Gets Kerberos credentials for a JAAS login: a ticket-granting ticket, service keys, or both.
 * They come from a password (prompted through the callback handler or taken from shared state), a
 * ticket cache or a key table, depending on the configured options. initialize stores the subject,
 * handler, shared state and options. login runs loadOptions, which parses and validates the
 * options, and then attemptAuthentication, which dispatches on credentialSource to one acquisition
 * method and turns the resulting Credentials into a KerberosPrincipal plus a KerberosTicket and/or
 * KerberosKey array held in fields. commit passes the module to SubjectCommitAction under
 * doPrivileged, and logout uses SubjectLogoutAction; both reach the private state through the
 * static package accessors. A failed commit, abort and logout all end in cleanState, which
 * destroys keys and tickets and restores option defaults, so calls must follow the initialize,
 * login, then commit or abort order.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Instances carry state across one login cycle: login fills the credential fields, commit and
 * logout read them, and cleanState empties them again.
 */
public class Krb5LoginModule implements LoginModule {

    // initial subject state
    private Subject subject;
    /**
     * May be null; promptForCredentials then throws a LoginException whenever it would need to
     * prompt.
     */
    private CallbackHandler callbackHandler;
    /**
     * Shared with other login modules. login reads a password from it when tryFirstPassword or
     * storePassword is set, and with storePassword writes the username and a password copy back
     * after success.
     */
    private Map sharedState;
    /**
     * Raw configuration options; loadOptions rejects any key not present in validOptionKeys before
     * reading values.
     */
    private Map options;

    // authentication options
    private KDCOptions kdcOptions;

    // kerberos id information
    private String username;
    /**
     * Built from username in promptForCredentials; the password-based paths use it for the realm,
     * the salt and the AS request client.
     */
    private PrincipalName principal;
    /**
     * Holds the password only for the duration of login; clearPassword zeroes it on every exit
     * path of login, including success.
     */
    private char password[] = null;

    // ticket cache and key table information
    private String ticketCacheLocation;
    /**
     * Opened by validateOptions from the ticketCacheLocation URL and read by acquireTgtFromCache
     * when the default cache is not selected; cleanState sets it to null.
     */
    private InputStream ticketCacheStream;
    /**
     * Must be a URL string; validateOptions opens it before any credential acquisition, so a bad
     * location fails the login early.
     */
    private String keyTabLocation;
    /**
     * Opened from keyTabLocation in validateOptions and passed to Credentials.getServiceCreds when
     * the default key table is not selected.
     */
    private InputStream keyTabStream;

    private Callback[] callbacks;

    // authentication/commit status 
    private KerberosKey[] kerberosKeys;
    /**
     * Created only for credential sources 0 and 1; cleanState destroys it before dropping the
     * reference.
     */
    private KerberosTicket kerberosTicket;
    /**
     * Built from the client name of the acquired Credentials, whatever name was configured or
     * typed.
     */
    private KerberosPrincipal kerberosPrincipal;
    /**
     * Default instance until loadOptions replaces it when the debug option is present.
     */
    private Debug debug = new Debug();
    /**
     * Set from attemptAuthentication in login; commit returns false and cleans state when it is
     * false.
     */
    private boolean loginSucceeded = false;
    /**
     * Set only after SubjectCommitAction finishes; abort and logout use it to decide whether the
     * Subject must be emptied.
     */
    private boolean commitSucceeded = false;
    /**
     * Recomputed in each login by usesDefaultCredentials: true when the chosen source has no
     * explicit or default cache or key table, so the password path is taken.
     */
    private boolean promptAllowed = true;
    /**
     * Set when the default-cache option carries its first pair of accepted values; cannot be
     * combined with an explicit ticketCacheLocation.
     */
    private boolean useDefaultCache = false;
    /**
     * Default-key-table counterpart of useDefaultCache, with the same exclusion against
     * keyTabLocation.
     */
    private boolean useDefaultKeyTab = false;

    // options
    private boolean forwardable = false;
    /**
     * Set together with bit 3 of kdcOptions; validateOptions rejects it with a ticket cache or
     * with source 2, because only a KDC request uses kdcOptions.
     */
    private boolean proxiable = false;
    /**
     * When true the AS requests are sent with null HostAddresses instead of
     * HostAddresses.getLocalAddresses().
     */
    private boolean noLocalAddresses = false;
    /**
     * Selects the acquisition path in attemptAuthentication: 2 with the key table source option, 1
     * with the ticket cache source option, 0 with either of the other two values (per the branch
     * comments in loadOptions). 1 is the default, restored by cleanState.
     */
    private int credentialSource = 1;

    /**
     * Decided in initialize from one option; when true, login calls Config.refresh() before any
     * credential acquisition.
     */
    private boolean refreshConfig = false;

    /**
     * With this flag, a failed attempt using a shared-state password is retried once with a
     * prompted password, and the successful username and password are written to sharedState.
     */
    boolean storePassword;
    /**
     * Lets login read a password from sharedState. validateOptions forbids it together with any
     * cache or key table setting, so it only works on pure password paths.
     */
    boolean tryFirstPassword;

    private static final String placeholderOne = "";

    private static final String placeholderTwo = "";

    /**
     * When true, promptForCredentials sends an information TextOutputCallback before the name and
     * password prompts.
     */
    boolean showInfoMessages;
    /**
     * Records that the current password was copied from sharedState; login uses it to decide
     * whether a failure earns a retry.
     */
    boolean passwordFromSharedState;

    // the option keys accepted by this module
    private static HashMap validOptionKeys;

    /**
     * Initialize this <code>LoginModule</code>
     * 
     * @param subject -
     *            authentication <code>Subject</code> that will be populated if
     *            the login succeeds
     * @param callbackHandler -
     *            JAAS <code>CallbackHandler</code> defined for your GUI
     *            environment
     * @param sharedState -
     *            state shared with other configured, and executed,
     *            <code>LoginModule</code>s
     * @param options -
     *            options specified in the login <code>Configuration</code> for
     *            this particular <code>LoginModule</code>
     */

    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options) {
        // clear state
        cleanState();

        // save the subject, callback handler, and options
        this.subject = subject;
        // Only references are stored here; login later reads sharedState and options through these
        // same objects.
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // determine whether to refresh the KDC/Realm defaults
        // before attempting authentication.
        refreshConfig = decodeText("").equalsIgnoreCase(
                (String) options.get(decodeText("")));

    }

    /**
     * 
     * Authenticate the user
     * <p>
     * 
     * @exception LoginException
     *                if the authentication attempt fails.
     * @return <code>true</code> if the authentication attempt succeeded.
     */

    public boolean login() throws LoginException {

        // parse the JAAS config options
        loadOptions(options);

        // at this point we should refresh the
        // KDC/realm configuration settings
        if (refreshConfig) {
            // Config.refresh runs before any KDC contact so that new configuration applies to this
            // attempt; a KrbException is reduced to its message inside a LoginException.
            try {
                if (debug.on(5))
                    debug.out(5, decodeText(""));
                Config.refresh();
            } catch (KrbException e) {
                throw new LoginException(e.getMessage());
            }
        }

        // take the password from the shared state, if present
        if (tryFirstPassword || storePassword) {
            // The shared password may be a char[] or a String. A char[] is cloned so that
            // clearPassword zeroes this module's copy and not the array other modules share. Any
            // other type is ignored apart from a debug note.
            Object tmpPassword = sharedState.get(decodeText(""));
            if (tmpPassword != null) {
                // Cloning matters here: Arrays.fill in clearPassword would otherwise wipe the
                // password held in sharedState.
                if (tmpPassword instanceof char[]) {
                    password = ((char[]) tmpPassword).clone();
                    passwordFromSharedState = true;
                } else {
                    // A String cannot be wiped, but toCharArray gives a separate array that
                    // clearPassword can zero.
                    if (tmpPassword instanceof String) {
                        String tmpPass = (String) tmpPassword;
                        password = tmpPass.toCharArray();
                        passwordFromSharedState = true;
                    } else {
                        if (debug.on(5))
                            debug.out(5, decodeText(""));
                    }

                }
            } else {
                // No shared password, so promptForCredentials will ask for one if the path needs
                // it.
                if (debug.on(5))
                    debug.out(5, decodeText(""));
            }

        }

        // attempt authentication

        try {
            // attemptAuthentication returns false when no credentials are found and throws when
            // acquisition or conversion fails; both cases are handled below.
            loginSucceeded = attemptAuthentication();
        } catch (LoginException e) {
            // With storePassword and a shared-state password, the exception is swallowed and
            // loginSucceeded becomes false, so the block below retries. In every other case the
            // password is wiped before rethrowing.
            if (storePassword && passwordFromSharedState)
                loginSucceeded = false;
            else {
                clearPassword();
                throw e;
            }
        } catch (Exception e) {
            // Unexpected exceptions are converted so callers only ever see LoginException from
            // login.
            clearPassword();
            throw new LoginException(e.toString());
        }

        // Retry path. Clearing the password makes promptForCredentials prompt for a new one,
        // because it only asks when password is null. Only one retry is made, and any
        // LoginException from it propagates.
        if (!loginSucceeded && storePassword && passwordFromSharedState) {
            clearPassword();

            if (debug.on(5))
                debug.out(5, decodeText(""));

            // The username set during the first attempt is kept, so usually only the password is
            // prompted for.
            try {
                loginSucceeded = attemptAuthentication();
            } catch (LoginException e) {
                loginSucceeded = false;
                clearPassword();
                throw e;
            }
        }

        // A plain failure returns false instead of throwing, with the password already zeroed.
        if (!loginSucceeded) {
            clearPassword();
            return loginSucceeded;
        }

        //	Authentication Succeeded - update the shared state.
        if (debug.on(5))
            debug.out(5, decodeText(""));

        // Values are added only when their keys are absent, so entries placed by an earlier module
        // are never overwritten. Any exception here is only logged and does not turn the
        // successful login into a failure.
        if (storePassword) {
            try {
                // username was replaced by the authenticated principal name at the end of
                // attemptAuthentication, so the stored name matches the credentials.
                if ((username != null)
                        && (!sharedState.containsKey(decodeText("")))) {
                    sharedState.put(decodeText(""), username);
                    if (debug.on(5))
                        debug.out(5, decodeText("")
                                + username + decodeText(""));
                }

                // A clone is stored because the local array is zeroed by clearPassword a few lines
                // later.
                if ((password != null)
                        && (!sharedState.containsKey(decodeText("")))) {
                    // The shared map keeps its own char[] copy that this module never clears.
                    sharedState.put(decodeText(""), 
                            password.clone());
                    if (debug.on(5))
                        debug.out(5, decodeText(""));
                }
            } catch (Exception e) {
                if (debug.on(5))
                    debug.out(5, decodeText("")
                            + e);
            }
        }

        // Success also wipes the local password; the only surviving copy is the one stored in
        // sharedState.
        clearPassword();

        return loginSucceeded;

    }

    /**
     * Overwrites every character with zero before dropping the reference. Calling it again is
     * harmless because a null password returns at once.
     */
    private void clearPassword() {

        if (password == null)
            return;

        try {
            // Zeroing before nulling means the characters are gone from this array even if other
            // references to it remain.
            Arrays.fill(password, (char) 0);
            password = null;
        } catch (Exception e) {
            if (debug.on(5))
                debug.out(5, decodeText(""));
        }
    }

    // __ authentication

    private boolean attemptAuthentication() throws LoginException {

        // Stays null unless a branch finds credentials; null leads to a false return below, not an
        // exception.
        Credentials creds = null;

        // Source 0 needs both keys and a TGT, source 1 only a TGT, and source 2 only keys. The
        // branch inside each case follows promptAllowed, which is true when no cache or key table
        // is configured for the source.
        switch (credentialSource) {

        // Keys come from the password or the key table. The TGT is then read from a cache when one
        // is configured, otherwise requested from the KDC with those keys. Finally the keys are
        // attached to the TGT credentials so both a ticket and keys can be built below.
        case 0: {

            // get the keys from the configuration
            Credentials keys = null;
            if (promptAllowed)
                keys = acquireKeysFromPassword();
            else
                keys = acquireServiceFromKeyTab();

            // determine authentication failure
            if (keys == null) {

                if (debug.on(5)) {
                    String loginType = promptAllowed ? decodeText("")
                            : decodeText("");

                    debug.out(5, loginType + decodeText(""));
                }

                // Also writes the field directly; login overwrites it with the returned false
                // anyway.
                loginSucceeded = false;
                return false;
            }

            // obtain the Subject's TGT from the ticket cache or the KDC
            if (ticketCacheLocation != null || useDefaultCache) {
                creds = acquireTgtFromCache();
            } else {
                creds = requestTgtFromCredentials(keys);
            }

            // set the service keys for the TGT
            if (creds != null) {
                try {
                    // Attaching the keys lets the common conversion code below read them through
                    // creds.getServiceKeys().
                    creds.setServiceKeys(keys.getServiceKeys());
                } catch (Exception e) {
                    I18NException.throwLoginException(decodeText(""),
                            new String[] { e.toString() });
                }
            }

            break;
        }

        case 1: {

            // Prompting yields a fresh TGT from the KDC; without prompting the TGT must already be
            // in the ticket cache.
            if (promptAllowed)
                creds = requestTgtWithPassword();
            else
                creds = acquireTgtFromCache();
            break;
        }

        case 2: {
            // Source 2 returns key-only credentials: keys derived from the password, or service
            // credentials from the key table.
            if (promptAllowed)
                creds = acquireKeysFromPassword();
            else
                creds = acquireServiceFromKeyTab();
            break;
        }

        default: {
            // Guard for any source value other than 0, 1 or 2.
            I18NException.throwLoginException(decodeText(""),
                    new Integer[] { new Integer(credentialSource) });
            break;
        }

        } // end switch (credentialSource)

        // determine authentication failure
        if (creds == null) {

            // Reached when a cache or key table held no matching entry; the password paths throw
            // instead of returning null.
            if (debug.on(5))
                debug.out(5, decodeText(""));

            return false;
        }

        // populate internal fields

        try {

            // create the KerberosPrincipal from the Credentials client
            kerberosPrincipal = new KerberosPrincipal(creds.getClient()
                    .toString());

            // create a KerberosTicket
            if (credentialSource == 1 || credentialSource == 0) {
                // The ticket is built from the encoded credentials and the session key bytes and
                // type. Its server principal comes from creds.getServer() and its client is the
                // kerberosPrincipal just created.
                kerberosTicket = new KerberosTicket(creds.getEncoded(),
                        kerberosPrincipal, new KerberosPrincipal(creds
                                .getServer().toString()), creds.getSessionKey()
                                .getBytes(), creds.getSessionKey().getEType(),
                        creds.getFlags(), creds.getAuthTime(), creds
                                .getStartTime(), creds.getEndTime(), creds
                                .getRenewTill(), creds.getClientAddresses());
            }

            // or, create the KerberosKeys
            if (credentialSource == 2 || credentialSource == 0) {
                // Each EncryptionKey becomes one KerberosKey for the same principal. A key with no
                // version number gets version 0, e.g. keys with versions 2 and null become
                // KerberosKeys with 2 and 0.
                EncryptionKey[] encKeys = creds.getServiceKeys();

                // Sources 0 and 2 promise keys, so missing keys fail the login instead of yielding
                // an empty array.
                if (encKeys == null)
                    I18NException.throwFailedLoginException(decodeText(""));

                kerberosKeys = new KerberosKey[encKeys.length];
                for (int i = 0; i < encKeys.length; i++) {

                    Integer versionNumber = encKeys[i].getKeyVersionNumber();

                    kerberosKeys[i] = new KerberosKey(kerberosPrincipal,
                            encKeys[i].getBytes(), encKeys[i].getEType(),
                            versionNumber != null ? versionNumber.intValue()
                                    : 0);
                }
            }
        } catch (LoginException le) {
            // LoginExceptions already carry a localized message, so they pass through unwrapped;
            // anything else becomes a FailedLoginException.
            throw le;
        } catch (Exception e) {
            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { e.toString() });
        }

        // if storing the password, set the username
        if (storePassword) {
            // Replaces the configured or typed name with the name carried by the credentials,
            // which login then stores in sharedState.
            username = kerberosPrincipal.getName();
        }

        return true;
    }

    /**
     * 
     * This method is called if the LoginContext's overall authentication
     * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules succeeded).
     * 
     * If this LoginModule's own authentication attempt succeeded (checked by
     * retrieving the private state saved by the <code>login</code> method),
     * then this method associates the Kerberos TGT, KerberosKeys and
     * KerberosPrincipal with the <code>Subject</code> located in the
     * <code>LoginModule.</code>. If this LoginModule's own authentication
     * attempted failed, then this method removes/destroys any state that was
     * originally saved.
     * <p>
     * 
     * @exception LoginException
     *                if the commit fails
     * @return true if this LoginModule's own login and commit attempts
     *         succeeded, or false otherwise.
     */

    public boolean commit() throws LoginException {

        // If authentication did not succeed,
        // clean up state
        if (!loginSucceeded) {
            // cleanState also destroys any partly built keys or ticket left by a failed login.
            cleanState();
            return false;
        }

        // add the TGT Kerberos Tickets and KerberosPrincipal to the subject
        try {
            // The action receives this module and adds the principal and credentials to the
            // Subject with this code's own privileges.
            AccessController.doPrivileged(new SubjectCommitAction(this));
        } catch (PrivilegedActionException pae) {
            // The wrapped cause is reported, not the PrivilegedActionException itself.
            throw new LoginException(pae.getException().toString());
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }

        // Setting this last means an exception during the action leaves commitSucceeded false, so
        // abort only cleans local state.
        commitSucceeded = true;
        return true;
    }

    /**
     * 
     * This method is called if the LoginContext's overall authentication
     * failed. (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules did not succeed).
     * 
     * If this LoginModule's own authentication attempt succeeded (checked by
     * retrieving the private state saved by the <code>login</code> and
     * <code>commit</code> methods), then this method cleans up any state that
     * was originally saved.
     * <p>
     * 
     * @exception LoginException
     *                if the abort fails
     * @return true in all cases.
     */

    public boolean abort() throws LoginException {

        // After a successful commit the Subject already holds the credentials, so logout is needed
        // to remove them; otherwise clearing local state is enough.
        if (commitSucceeded) {
            logout();
        } else {
            cleanState();
        }

        // The result of logout is ignored; abort reports true unless logout throws.
        return true;
    }

    /**
     * 
     * Logout the user.
     * 
     * <p>
     * This method removes the Kerberos credential refrences for the specified
     * <code>Subject</code>.
     * <p>
     * 
     * @exception LoginException
     *                if the logout fails
     * @return true in all cases since this <code>LoginModule</code> should not
     *         be ignored.
     */

    public boolean logout() throws LoginException {

        // Stays true when commit never succeeded, because there is nothing in the Subject to
        // remove.
        boolean result = true;
        if (commitSucceeded) {
            // The action returns a Boolean, which becomes the result of logout.
            result = ((Boolean) AccessController
                    .doPrivileged(new SubjectLogoutAction(this)))
                    .booleanValue();
        }
        // Runs in every case, so keys and tickets are destroyed even when the Subject was never
        // populated.
        cleanState();

        return result;
    }

    // ___________________________________________________________________
    // private class methods

    // parse options

    private void loadOptions(Map options) throws LoginException {

        // validate passed-in options

        validateOptionKeys(options);

        // debug
        String debugString = (String) options.get(decodeText(""));
        // The value must match one of two pairs of spellings, which select BitSet bit 1 or bit 2
        // for a new Debug; any other value fails the login.
        if (debugString != null) {

            if (debugString.equalsIgnoreCase(decodeText(""))
                    || debugString.equalsIgnoreCase(decodeText(""))) {

                // The new Debug replaces the default instance for all later output in this login.
                BitSet bs = new BitSet();
                bs.set(1);
                debug = new Debug(bs);
            } else if (debugString.equalsIgnoreCase(decodeText(""))
                    || debugString.equalsIgnoreCase(decodeText(""))) {

                BitSet bs = new BitSet();
                bs.set(2);
                debug = new Debug(bs);
            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { debugString });

            // Logged only after the switch, so the message uses the newly chosen Debug.
            if (debug.on(5)) {
                debug.out(5, decodeText("") + debugString);
            }
        }

        // principal
        String tmp_principal = (String) options.get(decodeText(""));
        // A configured principal fills username, and promptForCredentials then skips the name
        // prompt.
        if (tmp_principal != null) {
            username = tmp_principal;

            if (debug.on(5))
                debug.out(5, decodeText("") + username);
        }

        // source
        String testStr = (String) options.get(decodeText(""));
        // Maps the source value to credentialSource; an unknown value throws before any other
        // option is read.
        if (testStr != null) {
            // do we want to use the stored key from a keytab?

            if (testStr.equalsIgnoreCase(decodeText(""))) {
                // Key table source: keys only.
                credentialSource = 2;

                // do we want to use a ticket from the ticket cache?

            } else if (testStr.equalsIgnoreCase(decodeText(""))) {
                // Ticket cache source: TGT only, obtained by password when no cache is configured.
                credentialSource = 1;

                // or do we want to prompt the user for credentials
                // or obtain them from the shared state?

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                // Two spellings both select the combined source, which needs keys and a TGT.
                credentialSource = 0;

                // none of the above indicates an error

            } else {
                // Unknown source values are reported with the offending text.
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
            }

            if (debug.on(5)) {
                debug.out(5, decodeText("")
                        + modeName(credentialSource));
            }

        }
        // if no source was indicated, the default is kept

        else {
            // No source option, so credentialSource keeps the value 1 that cleanState set during
            // initialize.
            if (debug.on(5)) {
                debug.out(5, decodeText("") + modeName(credentialSource)
                        + decodeText(""));
            }
        }

        // ticketCache
        tmp_principal = (String) options.get(decodeText(""));
        // Only recorded here; validateOptions opens it as a URL stream.
        if (tmp_principal != null) {
            ticketCacheLocation = tmp_principal;

            if (debug.on(5))
                debug.out(5, decodeText("") + ticketCacheLocation);
        }
        // do we want to use the default ticket cache
        testStr = (String) options.get(decodeText(""));
        // Each boolean option below follows the same pattern. The first pair of accepted values
        // sets the flag, the second pair only logs and leaves the field as it is, and anything
        // else fails the login.
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                // Conflicts with an explicit ticketCacheLocation; validateOptions checks this.
                useDefaultCache = true;
                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else {
            if (debug.on(5))
                debug.out(5, decodeText(""));
        }

        // keyTab
        tmp_principal = (String) options.get(decodeText(""));
        // Recorded here and opened as a URL stream in validateOptions.
        if (tmp_principal != null) {
            keyTabLocation = tmp_principal;

            if (debug.on(5))
                debug.out(5, decodeText("") + keyTabLocation);
        }
        // do we want to use the default keyTab?
        testStr = (String) options.get(decodeText(""));
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                // Conflicts with an explicit keyTabLocation; validateOptions checks this.
                useDefaultKeyTab = true;
                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else {
            if (debug.on(5))
                debug.out(5, decodeText(""));
        }

        // options

        // forwardable
        kdcOptions = new KDCOptions();
        // A fresh KDCOptions is made on every login, so flags set in an earlier login of the same
        // instance do not carry over.
        testStr = (String) options.get(decodeText(""));
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                // Both the field and the KDCOptions bit are set: the field drives validateOptions,
                // and the bit goes into the AS request.
                forwardable = true;
                // forwardable flag
                kdcOptions.set(1, true);

                if (debug.on(5))
                    debug.out(5, decodeText("") + forwardable);

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else {
            if (debug.on(5))
                debug.out(5, decodeText("")
                        + forwardable + decodeText(""));
        }

        // proxiable
        testStr = (String) options.get(decodeText(""));
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                // Sets bit 3 of the shared kdcOptions, alongside any bit set by the forwardable
                // option.
                proxiable = true;
                // proxiable flag
                kdcOptions.set(3, true);

                if (debug.on(5))
                    debug.out(5, decodeText("") + proxiable);

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else {
            if (debug.on(5))
                debug.out(5, decodeText("")
                        + proxiable + decodeText(""));
        }

        // noAddresses
        testStr = (String) options.get(decodeText(""));
        // Has no KDCOptions bit; the request methods instead skip
        // HostAddresses.getLocalAddresses().
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                noLocalAddresses = true;
                if (debug.on(5))
                    debug.out(5, decodeText("")
                            + noLocalAddresses);

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else {
            if (debug.on(5))
                debug
                        .out(5, decodeText("") + noLocalAddresses
                                + decodeText(""));
        }

        // storePass
        testStr = (String) options.get(decodeText(""));
        // storePassword is not reset by cleanState, so a value set in one login stays set for
        // later logins on the same instance.
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                storePassword = true;
                if (debug.on(5))
                    debug.out(5, decodeText("")
                            + storePassword);

            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {

                if (debug.on(5))
                    debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else {
            // Unlike the earlier options, the debug output below runs without an on(5) check.
            debug
                    .out(5, decodeText("") + storePassword
                            + decodeText(""));
        }

        // tryFirst
        testStr = (String) options.get(decodeText(""));
        // Also not reset by cleanState; validateOptions later rejects it next to any cache or key
        // table setting.
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                tryFirstPassword = true;
                debug.out(5, decodeText("")
                        + tryFirstPassword);
            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else
            debug.out(5, decodeText("")
                    + tryFirstPassword + decodeText(""));

        // showInfo
        testStr = (String) options.get(decodeText(""));
        // Only affects whether promptForCredentials shows an information callback first.
        if (testStr != null) {
            if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                showInfoMessages = true;
                debug.out(5, decodeText("")
                        + showInfoMessages);
            } else if (testStr.equalsIgnoreCase(decodeText(""))
                    || testStr.equalsIgnoreCase(decodeText(""))) {
                debug.out(5, decodeText(""));

            } else
                I18NException.throwLoginException(decodeText(""),
                        new String[] { testStr });
        } else
            debug.out(5, decodeText("")
                    + showInfoMessages + decodeText(""));

        // after processing the options, check their combination
        validateOptions();

        // configure the primary authentication method here.

        promptAllowed = usesDefaultCredentials();

        // promptAllowed has just been computed from the validated options, so this logs the final
        // choice between prompting and stored credentials.
        debug.out(5, decodeText("")
                + (promptAllowed ? decodeText("") : decodeText("")));

        return;
    }

    /**
     * Every key must be a String present in validOptionKeys. The first non-String or unknown key
     * fails the login, so a misspelled option is reported instead of silently ignored.
     */
    private void validateOptionKeys(Map options) throws LoginException {

        Set keys = options.keySet();
        // Map.keySet does not return null for standard maps; this return only guards other
        // implementations.
        if (keys == null)
            return;

        // verify that all of the option keys are valid
        String key = null;
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            try {
                // A non-String key makes the cast throw ClassCastException, which is reported as a
                // LoginException.
                key = (String) it.next();
            } catch (Exception ce) {
                I18NException.throwLoginException(decodeText(""),
                        new String[] { ce.toString() });
            }

            // Only membership is tested; the map values are all null.
            if (!validOptionKeys.containsKey(key))
                I18NException.throwLoginException(decodeText(""),
                        new String[] { key });
        }
    }

    // prune credential references

    private void cleanState() {
        // Called from initialize, from commit after a failed login, from abort and from logout;
        // secrets are destroyed before their references are dropped.
        clearPassword();

        // Each key is destroyed and its slot nulled. An exception stops the loop, but the array
        // reference is still dropped afterwards.
        if (kerberosKeys != null) {
            try {
                for (int i = 0; i < kerberosKeys.length; i++) {
                    kerberosKeys[i].destroy();
                    kerberosKeys[i] = null;
                }
            } catch (Exception e) {
                // caller cannot recover
            }
            kerberosKeys = null;
        }
        // destroy wipes the ticket's contents before the reference is released.
        if (kerberosTicket != null) {
            try {
                kerberosTicket.destroy();
            } catch (Exception e) {
                // caller cannot recover
            }
            kerberosTicket = null;
        }

        // Nulls each callback slot before dropping the array.
        if (callbacks != null) {
            Arrays.fill(callbacks, null);
            callbacks = null;
        }

        // set the options to their default values

        credentialSource = 1;
        // Option-derived fields go back to defaults so the next loadOptions starts clean.
        // storePassword, tryFirstPassword and showInfoMessages are not reset here.
        kerberosPrincipal = null;
        username = null;
        kdcOptions = null;

        ticketCacheLocation = null;
        keyTabLocation = null;
        useDefaultKeyTab = false;
        useDefaultCache = false;
        noLocalAddresses = false;
        // Restores the default so a later login without loadOptions would take the password path.
        promptAllowed = true;

        // Only the references are dropped here.
        ticketCacheStream = null;
        keyTabStream = null;
    }

    // various error checks ...

    private boolean usesDefaultCredentials() throws LoginException {
        // Returns true when the chosen source has neither an explicit location nor a default flag.
        // For example, source 1 with ticketCacheLocation null and useDefaultCache false gives
        // true, so case 1 of attemptAuthentication requests a TGT with a password.
        switch (credentialSource) {
        case 0:
            // Source 0 looks only at key table settings, because its non-prompt branch reads keys
            // from the key table; a cache setting still affects where its TGT comes from.
            return (keyTabLocation == null && !useDefaultKeyTab);

        case 1:
            return (ticketCacheLocation == null && !useDefaultCache);

        case 2:
            // Source 2 gives the same test as source 0, since both get their keys from either the
            // key table or the password.
            return (keyTabLocation == null && !useDefaultKeyTab);

        default:
            I18NException.throwLoginException(decodeText(""),
                    new Integer[] { new Integer(credentialSource) });
        }

        // Reached only if throwLoginException returns without throwing.
        return false;
    }

    /**
     * Checks run in order, and the first violated rule throws; the URL streams are opened only
     * after every combination check has passed.
     */
    private void validateOptions() throws LoginException {

        // can't specify both a ticket cache and a keyTab
        if (credentialSource != 0
                && !(ticketCacheLocation == null && !useDefaultCache)
                && !(keyTabLocation == null && !useDefaultKeyTab)) {
            // Sources 1 and 2 may not name both a cache and a key table; source 0 may, since it
            // uses keys and a TGT.
            I18NException.throwLoginException(decodeText(""));
        }

        // don't specify what you don't use ...

        if (credentialSource == 1) {
            // Source 1 never reads a key table, so any key table setting is rejected.
            if (!(keyTabLocation == null && !useDefaultKeyTab))
                I18NException.throwLoginException(decodeText(""));
        } else if (credentialSource == 2) {
            // Source 2 never reads a ticket cache, so any cache setting is rejected.
            if (!(ticketCacheLocation == null && !useDefaultCache))
                I18NException.throwLoginException(decodeText(""));
        }

        // An explicit location and the matching default flag are mutually exclusive.
        if (ticketCacheLocation != null && useDefaultCache) {
            I18NException.throwLoginException(decodeText(""));
        }

        if (keyTabLocation != null && useDefaultKeyTab) {
            I18NException.throwLoginException(decodeText(""));
        }

        // unsupported options

        if (forwardable || proxiable) {
            // A cached ticket is never requested from the KDC, so kdcOptions would have no effect
            // on it.
            if (ticketCacheLocation != null || useDefaultCache)
                I18NException.throwLoginException(decodeText(""));
            // Source 2 sends no AS request at all; the error message includes the localized name
            // of the source.
            if (credentialSource == 2)
                I18NException.throwLoginException(decodeText(""),
                        new String[] { getMessage(credentialSource) });
        }
        // Same reasoning as for forwardable: addresses only matter for an AS request sent by this
        // module.
        if (noLocalAddresses) {
            if (credentialSource == 2)
                I18NException.throwLoginException(decodeText(""));
            if (ticketCacheLocation != null || useDefaultCache)
                I18NException.throwLoginException(decodeText(""));
        }

        // A shared-state password is only usable on paths that prompt, which any cache or key
        // table setting disables.
        if (tryFirstPassword && (ticketCacheLocation != null
                || keyTabLocation != null || useDefaultCache || useDefaultKeyTab))
            I18NException.throwLoginException(decodeText(""));

        // validate cache and key table locations

        if (ticketCacheLocation != null) {
            // The location must be a URL string; a plain file path fails with
            // MalformedURLException. Opening here means an unreadable cache fails the login before
            // any KDC contact.
            try {
                URL ticketCacheFile = new URL(ticketCacheLocation);
                ticketCacheStream = ticketCacheFile.openStream();
            } catch (MalformedURLException me) {
                I18NException.throwLoginException(decodeText(""),
                        new String[] { ticketCacheLocation, me.toString() });
            } catch (IOException ioe) {
                I18NException.throwLoginException(decodeText(""),
                        new String[] { ticketCacheLocation, ioe.toString() });
            }
        }

        // Same handling as the ticket cache: the stream is opened now and consumed later by
        // acquireServiceFromKeyTab.
        if (keyTabLocation != null) {
            try {
                URL keyTabFile = new URL(keyTabLocation);
                keyTabStream = keyTabFile.openStream();
            } catch (MalformedURLException me) {
                I18NException.throwLoginException(decodeText(""),
                        new String[] { keyTabLocation, me.toString() });
            } catch (IOException ioe) {
                I18NException.throwLoginException(decodeText(""),
                        new String[] { keyTabLocation, ioe.toString() });
            }
        }

    }

    // __ primary credential acquisition methods

    // request TGT with password

    private Credentials requestTgtWithPassword() throws LoginException,
            FailedLoginException {

        // obtain the username/password, if necessary

        promptForCredentials();
        // Left null if the request throws; the catch blocks then convert the failure to a
        // FailedLoginException.
        KrbAsRep asRep = null;
        Credentials creds = null;

        try {
            debug.out(5, decodeText("")
                    + principal);
            // promptForCredentials has set principal by now; a principal without a realm cannot be
            // sent to a KDC.
            String realm = principal.getRealmString();

            // sanity check

            if (realm == null) {
                throw new LoginException(decodeText("")
                        + principal);
            }

            // The server principal is built from a fixed prefix followed by the client's realm.
            PrincipalName kdc = new PrincipalName(decodeText("") + realm);
            // The password is copied into a StringBuffer, which is what KrbAsReq and getReply
            // receive.
            StringBuffer buffer = new StringBuffer();
            buffer.append(password);

            HostAddresses addresses = null;

            // Local addresses are included unless the noAddresses option was set.
            if (!noLocalAddresses)
                addresses = HostAddresses.getLocalAddresses();

            // Built with this login's kdcOptions, so the forwardable and proxiable bits are
            // carried in the request.
            KrbAsReq asReq = new KrbAsReq(buffer, kdcOptions, principal, kdc,
                    null, null, null, null, addresses, null);

            try {

                // a(realm) is called before the first reply. When the KDC error code is 52,
                // a(realm, true) is called and the request is retried once; any other code is
                // rethrown.
                asReq.a(realm);
                asRep = asReq.getReply(buffer);

            } catch (KrbException krbe) {

                // Only one retry; a second failure propagates to the outer KrbException handler.
                if (krbe.returnCode() == 52) {
                    asReq.a(realm, true);
                    asRep = asReq.getReply(buffer);
                } else {
                    throw krbe;

                }
            }

            // asRep is non-null here, because both request paths either assign it or throw.
            creds = asRep.getCreds();

        } catch (KrbException e) {

            // Stack traces are printed only at debug level 5; in every case the failure becomes a
            // FailedLoginException.
            if (debug.on(5))
                e.printStackTrace();

            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { e.toString() });
        } catch (Exception e) {

            if (debug.on(5))
                e.printStackTrace();

            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { e.toString() });
        }

        // Reached only after success, since every catch above throws.
        debug.out(5, decodeText(""));

        return creds;

    }

    // request a TGT from the KDC using the stored keys

    private Credentials requestTgtFromCredentials(Credentials storedCreds)
            throws LoginException, FailedLoginException {

        // Stays null only if an exception is thrown, and every catch below rethrows.
        Credentials tgtCreds = null;

        try {

            // The client of the stored credentials, i.e. the principal the keys belong to, is the
            // requesting client.
            PrincipalName clientPrincipal = storedCreds.getClient();

            String realm = clientPrincipal.getRealmString();
            // The realm picks the target KDC and the server principal, so it must be present.
            if (realm == null) {

                I18NException.throwFailedLoginException(decodeText(""),
                        new String[] { clientPrincipal.toString() });
            }

            // The server principal is built from a prefix followed by the realm, and its realm is
            // then set explicitly.
            PrincipalName principal = 
                new PrincipalName(decodeText("") + realm);

            principal.setRealm(realm);

            debug
                    .out(5, decodeText("")
                            + clientPrincipal);

            // retrieve the stored encryption keys and select

            EncryptionKey[] keys = storedCreds.getServiceKeys();

            // At least one key is needed, because the AS request is built with keys[0].
            if (keys == null || keys.length == 0) {
                I18NException.throwFailedLoginException(decodeText(""));
            }

            Integer enctypeInt = null;
            // Collects each encryption type once, keeping first-seen order; keys with types 3, 5
            // and 3 give enctypes [3, 5].
            Vector tvector = new Vector(keys.length);
            for (int i = 0; i < keys.length; i++) {
                enctypeInt = new Integer(keys[i].getEType());
                if (tvector.indexOf(enctypeInt) == -1) {
                    tvector.add(enctypeInt);
                }
            }

            // The Integer list is unboxed into the int array the request constructor expects.
            Integer[] tmp = (Integer[]) tvector.toArray(new Integer[0]);

            int enctypes[] = new int[tmp.length];

            for (int i = 0; i < enctypes.length; i++)
                enctypes[i] = tmp[i].intValue();

            HostAddresses addresses = null;

            // Addresses follow the noAddresses option, as in requestTgtWithPassword.
            if (!noLocalAddresses)
                addresses = HostAddresses.getLocalAddresses();

            // Stays null until some key produces a reply; the check after the loop depends on
            // this.
            KrbAsRep asRep = null;

            // construct a AS-REQ with the first of the preferred encryption
            // types
            KrbAsReq asReq = new KrbAsReq(keys[0], kdcOptions,
                    clientPrincipal, principal, null, null, null,

                    enctypes, addresses, null);

            // perform the request .. switch to the appropriate KDC
            asReq.a(realm);
            KrbCryptoException kce = null;
            // Keys are tried in order until one gives a reply. A KrbCryptoException with code 52
            // earns one retry for that key after a(realm, true); other failures are saved in kce.
            // For example, with two keys where the first fails with another code and the second
            // succeeds, the loop breaks with asRep set.
            for (int i = 0; i < keys.length; i++) {

                debug
                        .out(5, decodeText("")
                                + EncryptedData.encTypeToString(keys[i]
                                        .getEType()));

                // A successful reply ends the loop, so the remaining keys are not tried.
                try {
                    asRep = asReq.getReply(keys[i]);

                    // this one worked, move on

                    break;
                } catch (KrbCryptoException e) {

                    // a(realm, true) changes asReq itself, so later keys are also sent with that
                    // setting.
                    if (e.returnCode() == 52) {

                        try {
                            asReq.a(realm, true);
                            asRep = asReq.getReply(keys[i]);

                            // this one worked, move on

                            break;
                        } catch (KrbCryptoException krbe) {
                            kce = krbe;
                        }
                    } else
                        kce = e;

                }

            }

            // if we exhausted the list of keys w/o success,
            // throw an exception
            if (asRep == null) {
                // Only the last recorded failure is rethrown; earlier ones are lost.
                if (kce != null)
                    throw kce;
                else
                    I18NException.throwFailedLoginException(decodeText(""));
            }

            // The reply credentials are returned as they are; attemptAuthentication then attaches
            // the service keys.
            Credentials serviceTgt = asRep.getCreds();
            tgtCreds = serviceTgt;

            debug.out(5, decodeText(""));

        } catch (FailedLoginException fle) {
            // Failures already raised as FailedLoginException, including those from this try
            // block, pass through unwrapped.
            throw fle;
        } catch (KrbException ke) {
            // KrbCryptoException rethrown from the loop is also a KrbException and is wrapped here
            // with its text.
            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { e.toString() });
        }

        return tgtCreds;
    }

    // acquire a TGT from the ticket cache

    private Credentials acquireTgtFromCache() throws FailedLoginException {

        // Null username means no principal filter is passed to the cache lookup.
        debug.out(5, decodeText("") + username);

        Credentials creds = null;

        try {

            // get the PrincipalName of the requested user

            PrincipalName principal = null;
            // With a username, only a cache entry for that principal is requested.
            if (username != null) {
                principal = new PrincipalName(username);
            }

            // With the default cache, a null location is passed. If no TGT is found there, the
            // native credentials are tried next, and they are kept only when no principal was
            // requested or the client matches it.
            if (useDefaultCache) {
                // search the default ticket cache
                creds = Credentials.acquireTGTFromCache(principal,
                        (String) null);

                // check native credentials if necessary

                if (creds == null) {

                    // check native credentials
                    creds = Credentials.getDefaultNativeCreds();
                    // The native credentials are not filtered by principal in the call, so a
                    // mismatch is checked here and discards them.
                    if (principal != null) {
                        PrincipalName cachePrincipal = creds.getClient();
                        // Returning null makes attemptAuthentication report failure instead of
                        // logging in as another principal.
                        if (!cachePrincipal.equals(principal)) {
                            creds = null;

                            debug.out(5, decodeText("")
                                    + cachePrincipal
                                    + decodeText("")
                                    + principal
                                    + decodeText(""));

                        }
                    }
                }
            } else {

                // search using the input stream
                creds = Credentials.acquireTGTFromCache(principal,
                        ticketCacheStream);
            }

            // debug results
            if (debug.on(5)) {
                // Distinguishes found, not found for a named user, and not found with no user
                // given.
                if (creds != null) {
                    debug.out(5, decodeText(""));
                } else if (username != null) {
                    debug.out(5, decodeText("")
                            + username);

                } else {
                    debug.out(5, decodeText(""));
                }
            }

        } catch (KrbException ke) {
            // Both KrbException and other errors become FailedLoginException with the exception
            // text.
            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { e.toString() });
        }

        return creds;
    }

    // acquire serviceCredentials from the keyTab

    private Credentials acquireServiceFromKeyTab() throws FailedLoginException {

        // Null username leaves the choice of entry to Credentials.getServiceCreds.
        debug.out(5, decodeText("") + username);

        Credentials kcreds = null;

        try {
            // The default key table is searched by the username string; an explicit key table is
            // searched through its stream with a PrincipalName of type 3.
            if (useDefaultKeyTab) {
                // search the default key table
                kcreds  
                        = Credentials.getServiceCreds(username, (File) null);
            } else {

                // get the PrincipalName of the requested user

                PrincipalName princ = null;
                // Without a username, a null principal is passed with the stream.
                if (username != null) {
                    princ = new PrincipalName(username, 3);

                    debug.out(5, decodeText("") + princ);
                }

                // or use the keys passed in via an inputstream
                kcreds = Credentials.getServiceCreds(princ, keyTabStream);
            }

            // debug results

            if (debug.on(5)) {
                // Results are logged as in acquireTgtFromCache; null kcreds makes
                // attemptAuthentication return false.
                if (kcreds != null) {
                    debug.out(5, decodeText(""));
                } else if (username != null) {
                    debug.out(5, decodeText("")
                            + username);

                } else {
                    debug.out(5, decodeText(""));
                }
            }

        } catch (Exception e) {
            // Every error here becomes a FailedLoginException with the exception text.
            I18NException.throwFailedLoginException(decodeText(""),
                    new String[] { e.toString() });
        }

        return kcreds;
    }

    // derive the keys from the password

    private Credentials acquireKeysFromPassword() throws LoginException {

        // obtain the username/password, if necessary
        promptForCredentials();
        // Keys are computed locally from the password and the principal's salt; this method sends
        // no KDC request.
        debug.out(5, decodeText("") + principal);

        Credentials creds = null;

        try {
            // use the password, if any, to generate the
            // set of stored credentials

            // obtain the encryption types
            int[] eTypes = null;
            // The encryption types come from the Kerberos configuration defaults.
            eTypes = Config.getInstance().defaultEtype(decodeText(""));

            // One key is made per configured encryption type, each derived from the same password
            // and salt; e.g. three configured types give three keys.
            if (eTypes != null && eTypes.length != 0) {
                StringBuffer debugMessage = new StringBuffer(String
                        .valueOf(password) + principal.getSalt());

                Integer kvno = new Integer(1);
                EncryptionKey[] keys = new EncryptionKey[eTypes.length];
                for (int i = 0; i < keys.length; i++)
                    keys[i] = new EncryptionKey(String.valueOf(password),
                            principal.getSalt(), eTypes[i]);
                // The credentials carry the principal and all derived keys; no ticket is involved.
                creds = new Credentials(principal, keys);
            } else {
                // Without configured types, a single key is made with the EncryptionKey
                // constructor's own default type.
                EncryptionKey key = new EncryptionKey(String.valueOf(password),
                        principal.getSalt());
                creds = new Credentials(principal, key);
            }
        } catch (Exception e) {
            // Reported as a LoginException rather than FailedLoginException, so login's retry rule
            // still applies.
            I18NException.throwLoginException(decodeText(""),
                    new String[] { e.toString() });
        }

        return creds;
    }

    // __ callback methods

    private void promptForCredentials() throws LoginException {

        // Without prompting, username, principal and password stay as they are; the
        // stored-credential paths do not need them.
        if (!promptAllowed) {
            debug.out(5, decodeText(""));
            return;
        }

        // verify that we have a CallbackHandler and a username

        if (callbackHandler == null)
            throw new LoginException(decodeText("")
                    + (username == null ? decodeText("") : " ")
                    + decodeText(""));

        // prepare for the callbacks ...

        PasswordCallback pcall = null;

        // A single-slot array is reused, so each handle call sees exactly one callback.
        Callback[] callbacks = new Callback[1];

        // display the info message ...

        if (showInfoMessages) {
            // An information message that cannot be shown is only logged; it never blocks the
            // login.
            try {
                callbacks[0] = new TextOutputCallback(
                        TextOutputCallback.INFORMATION,
                        decodeText(""));

                callbackHandler.handle(callbacks);
            } catch (Exception e) {
                debug.out(5, decodeText("") + e);
            }
        }

        try {

            // if we don't have a username,
            // prompt for the username

            if (username == null) {
                // Asked only when no principal option was configured and no earlier attempt set
                // the name.
                NameCallback ncall = new NameCallback(
                        decodeText(""));
                callbacks[0] = ncall;
                callbackHandler.handle(callbacks);
                // The handler may leave the name null, which the check below rejects.
                username = ncall.getName();
            }

            // verify the username
            if (username != null) {
                // The name type is 3 except for source 1, which uses type 1.
                int type = 3;
                if (credentialSource == 1) {
                    type = 1;
                }
                // Rebuilt on every call, so the retry in login uses a principal from the current
                // username.
                principal = new PrincipalName(username, type);
            } else
                I18NException.throwLoginException(decodeText(""));

            // A null result is treated the same way as a missing username.
            if (principal == null)
                I18NException.throwLoginException(decodeText(""));

            // if we still don't have a password,
            // prompt for the password

            if (password == null) {

                // construct a customized message

                String prompter = null;

                // The prompt text depends on the principal string length: a 45-character principal
                // uses the first message key, a 20-character one the second.
                String tmpPrinc = principal.toString();
                if (tmpPrinc.length() > 40)
                    prompter = decodeText("");
                else {
                    prompter = decodeText("");
                }

                // The message is formatted with the principal's full text as its only argument.
                String fmsg = PropertyResource.getGeneralInstance()
                        .getFormattedString(prompter,
                                new String[] { tmpPrinc.toString() });

                // prompt for the password
                pcall = new PasswordCallback(fmsg, false);
                callbacks[0] = pcall;
                callbackHandler.handle(callbacks);
                // A handler that sets no password leaves this null, which fails the login.
                char[] pass = pcall.getPassword();

                // verify the password
                if (pass == null)
                    I18NException.throwLoginException(decodeText(""));

                // save the password
                password = new char[pass.length];
                // The copy survives pcall.clearPassword in the finally block, which wipes the
                // callback's own array.
                System.arraycopy(pass, 0, password, 0, pass.length);

            }

        } catch (LoginException le) {

            if (debug.on(5))
                le.printStackTrace();

            // LoginExceptions are rethrown unchanged; other errors, including
            // UnsupportedCallbackException from the handler, become LoginException below.
            throw le;
        } catch (Exception e) {

            if (debug.on(5))
                e.printStackTrace();

            throw new LoginException(e.toString());
        } finally {
            // Runs on success and failure alike, so the callback's password copy never outlives
            // this method.
            if (pcall != null)
                pcall.clearPassword();
        }
    }

    // __ messages

    private String getMessage(int credentialSource) {
        // Gives the localized name of a credential source for error messages; validateOptions uses
        // it when rejecting forwardable or proxiable with source 2.
        PropertyResource pr = PropertyResource.getGeneralInstance();
        switch (credentialSource) {
        case 0:
            return pr.getString(decodeText(""));

        case 1:
            return pr.getString(decodeText(""));

        case 2:
            return pr.getString(decodeText(""));
        default:
            // An unknown source still gets a message, with its number inserted.
            return pr.getFormattedString(decodeText(""),
                    new Integer[] { new Integer(credentialSource) });
        }
    }

    /**
     * Gives debug labels for the source modes; an unknown mode gets a prefix followed by its
     * number, e.g. mode 7 ends in 7.
     */
    private String modeName(int mode) {
        switch (mode) {
        case 0:
            return decodeText("");
        case 1:
            return decodeText("");
        case 2:
            return decodeText("");
        default:
            return decodeText("") + mode;
        }
    }

    /**
     * Return the <code>KerberosPrincipal</code> for this
     * <code>com.ibm.security.auth.module.Krb5LoginModule</code>.
     * <p>
     * 
     * @return the <code>KerberosPrincipal</code> for this
     *         <code>com.ibm.security.auth.module.Krb5LoginModule</code>.
     */
    static KerberosPrincipal getKerberosPrincipal(Krb5LoginModule krb5loainModule) {
        // Static and package-private, so other classes in this package that hold a module
        // reference can read this private field.
        return krb5loainModule.kerberosPrincipal;
    }

    static Subject getSubject(Krb5LoginModule krb5LoginModule) {
        // Gives package classes the Subject passed to initialize.
        return krb5LoginModule.subject;
    }

    static Debug getDebug(Krb5LoginModule krb5LoginModule) {
        // Lets package classes write output through the Debug chosen by loadOptions.
        return krb5LoginModule.debug;
    }

    /**
     * Return the <code>KerberosTicket</code> for this
     * <code>com.ibm.security.auth.module.Krb5LoginModule</code>.
     * <p>
     * 
     * @return the <code>KerberosTicket</code> for this
     *         <code>com.ibm.security.auth.module.Krb5LoginModule</code>.
     */
    static KerberosTicket getKerberosTicket(Krb5LoginModule krb5loainModule) {
        // Null unless source 0 or 1 succeeded, or after cleanState.
        return krb5loainModule.kerberosTicket;
    }

    /**
     * Return the <code>KerberosKeys</code> for this
     * <code>com.ibm.security.auth.module.Krb5LoginModule</code>.
     * <p>
     * 
     * @return the <code>KerberosKeys</code> for this
     *         <code>com.ibm.security.auth.module.Krb5LoginModule</code>.
     */
    static KerberosKey[] getKerberosKeys(Krb5LoginModule krb5loainModule) {
        // Returns the array itself, not a copy; null for source 1 or after cleanState.
        return krb5loainModule.kerberosKeys;
    }

    // initialize valid options
    static {
        // Fourteen option keys with null values, since only containsKey is used. Fourteen entries
        // pass HashMap's threshold of 12 (16 times 0.75), so the table resizes once.
        validOptionKeys = new HashMap(16);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
        validOptionKeys.put(decodeText(""), null);
    }

    // each character is XORed with a key cycling through five values
    private static String decodeText(String text) {
        // Works on a char copy, so the argument String is never changed.
        char[] chars = text.toCharArray();
        int i = 0;
        do {
            int key;
            // The key depends only on the position modulo 5; index 7 gives 7 % 5 = 2 and so key 7,
            // and index 10 gives 0 and so key 45.
            switch (i % 5) {
            case 0:
                key = 45;
                break;
            case 1:
                key = 25;
                break;
            case 2:
                key = 7;
                break;
            case 3:
                key = 123;
                break;
            default:
                key = 95;
                break;
            }
            // XOR is its own inverse, so applying the method twice to the same text returns the
            // original characters.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
