/*
 * Finds the principal stored in the default credentials cache file and keeps it only when its
 * realm matches the requested realm, or the configured default realm when none is passed. The
 * cache is read in a fixed order: version, an optional header, then the principal. A principal
 * that passes this check may be replaced by one built from the result of a privileged
 * PrefixLookupAction plus the realm. Any exception along the way, such as a missing file or an
 * unreadable cache, yields null instead of being thrown.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.FileInputStream;
import java.security.AccessController;

public class DefaultPrincipal {
    public static PrincipalName getDefaultPrincipal(String defaultRealm) throws KrbException {
        String kinitCache;
        PrincipalName principalName = null;
        try {
            String realm = defaultRealm;
            // A null argument falls back to the realm from Config. This realm is both the filter
            // for the cached principal and the realm given to a principal that has none.
            if (realm == null) {
                realm = Config.getInstance().getDefaultRealm();
            }
            String file = DefaultCacheLocator.cacheFileName();
            if (file != null) {
                CredentialsCacheReader reader = new CredentialsCacheReader(new FileInputStream(file));
                // version 0x0504 caches carry a header before the principal
                if (reader.readVersion() == 1284) {
                    reader.readHeader();
                }
                principalName = reader.readPrincipal();
                String principalRealm = principalName.getRealmString();
                // A principal with no realm takes the chosen realm. One from another realm is
                // dropped, so a cache holding user@A that is asked about realm B gives null.
                if (principalRealm == null) {
                    principalName.setRealm(realm);
                } else if (!principalRealm.equals(realm)) {
                    principalName = null;
                }
            }
            // Short-circuit order matters here. The privileged lookup runs only when a principal
            // survived the realm check, and a null lookup result leaves that principal unchanged.
            if (!(principalName == null || (kinitCache = (String) AccessController.doPrivileged(new PrefixLookupAction())) == null)) {
                principalName = new PrincipalName(String.valueOf(kinitCache) + "" + realm);
            }
            if (Krb5Debug.on(3)) {
                new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText("")).out(3, String.valueOf(decodeText("")) + principalName);
            }
        } catch (Exception e) {
            // Every failure becomes a null result, so callers cannot tell a missing cache from a
            // corrupt one.
            principalName = null;
        }
        return principalName;
    }

    /**
     * Returns a copy of its argument in which each character is XORed with a key chosen from a
     * cycle of five by the character's index modulo 5.
     */
    private static String decodeText(String str) {
        int key;
        boolean checkEnd;
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        int i = 0;
        if (length <= 1) {
            checkEnd = false;
        } else {
            checkEnd = true;
        }
        while (true) {
            if (!checkEnd) {
                char[] target = charArray;
                int pos = i;
                while (true) {
                    char c = target[pos];
                    switch (i % 5) {
                        case 0:
                            key = 76;
                            break;
                        case 1:
                            key = 104;
                            break;
                        case 2:
                            key = 55;
                            break;
                        case 3:
                            key = 127;
                            break;
                        default:
                            key = 3;
                            break;
                    }
                    target[pos] = (char) (c ^ key);
                    i++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    target = charArray;
                    pos = length;
                }
            } else if (i >= length) {
                return new String(charArray);
            } else {
                checkEnd = false;
            }
        }
    }
}
