/*
 * Provides an abstract key/value cache whose concrete implementation is chosen once, when the
 * class is first initialized. The static initializer starts from a built-in default class and
 * replaces it with a class named by a property when one is set. It then looks up a static getter
 * on the chosen class, and falls back to the default class with a separate lookup if any step
 * fails. getReference calls that getter to hand out instances, and returns the NullCache reference
 * when the call throws.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.lang.reflect.Method;
import java.security.AccessController;

// An abstract conduit to get to the AuthZInfo caching mechanism
public abstract class AuthZInfo {

    private static Class cacheClass;
    private static Method getter;
    private static Method releaser;
    private static Debug debug;

    /**
     * Caches the default class so that both the first assignment and the fallback path resolve it
     * only once.
     */
    static Class nullCacheClass;

    public abstract Object get(Object key);
    public abstract Object put(Object key, Object value);
    public abstract void releaseReference();


    public static AuthZInfo getReference() {
        AuthZInfo refToReturn = null;
        try {
            // When neither lookup produced a getter, this returns null rather than the NullCache
            // reference.
            if(cacheClass != null && getter != null) {
                refToReturn = (AuthZInfo)getter.invoke(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            refToReturn = NullCache.getReference();
        }
        return refToReturn;
    }

    static {
        cacheClass = (nullCacheClass == null ? (nullCacheClass = classForName(decryptString("")) ) : nullCacheClass);
        getter = null;
        releaser = null;
        debug = new Debug();

        Class cc = null;
        Method mget = null;
        try {
            // A non-null property value names a replacement class, loaded through the system class
            // loader.
            String cachePropertyValue = (String)AccessController.doPrivileged(new CacheNameAction());
            if(cachePropertyValue != null) {
                String cacheClassName = new String(cachePropertyValue);
                ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
                cacheClass = (Class)AccessController.doPrivileged(new CacheClassLoadAction(cacheClassName, sysLoader));
            }
            cc = cacheClass;
            mget = (Method)AccessController.doPrivileged(new GetterLookupAction(cc));
            getter = mget;
        }
        catch (Exception e) {
            debug.out(4,e.toString());
            cacheClass = (nullCacheClass == null ? (nullCacheClass = classForName(decryptString("")) ) : nullCacheClass);
            try {
                cc = cacheClass;
                mget = (Method)AccessController.doPrivileged(new GetterFallbackAction(cc));
                getter = mget;
            }
            catch (Exception e2) {
                debug.out(4,e2.toString());
            }
        }
    }

    static Class classForName(String className) {
        Class result = null;
        try {
            result = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Thrown from the initializer's classForName calls, this Error aborts initialization
            // of the whole class.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }


    // XOR-decodes an obfuscated string; the first character is always decoded
    private static String decryptString(String codedString) {
        char[] workChars = codedString.toCharArray();
        int limit = workChars.length;
        int i = 0;
        do {
            // The key cycles by i % 5, so index 7 uses 't' because 7 % 5 = 2.
            workChars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '+' : '\030' : 't' : '1' : 'z';
            i++;
        } while (i < limit);
        return new String(workChars);
    }
}
