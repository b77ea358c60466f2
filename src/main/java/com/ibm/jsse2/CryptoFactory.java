/*
 * Chooses and caches the JCA provider for the ciphers, signatures, digests, key-pair generators
 * and random sources that callers request. The cipher, key-pair and random lookups share one path:
 * reuse a cached choice if there is one; use the ProviderConfig default provider when only the
 * default is allowed; otherwise prefer a provider named by a decoded constant if Security reports
 * it installed; and fall back to the default when that provider is absent or fails. Successful
 * choices go into shared synchronized maps or the volatile SecureRandom field, so later calls from
 * any thread skip the lookup. The key-based cipher and signature lookups instead pick the provider
 * from the private key's type. Provider names and messages pass through decodeString before use.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoFactory
{
    
  /**
   * Every member is static, so the private constructor only serves to stop the class from being
   * instantiated.
   */
  private CryptoFactory() {
      ;
  }
  
  /**
   * Each debug print tests log only for null and then writes to System.out, not through the
   * logger.
   */
  private static final DebugLogger log = DebugLogger.getInstance(decodeString(""));  //$NON-NLS-1$
  
  /**
   * Volatile, so a random source created by one thread is seen by other threads without locking.
   * Null means none has been created yet. If two threads both create one, the last write wins.
   */
  private static volatile SecureRandom secureRandom;
  /**
   * Maps an algorithm name to the provider name that worked, not to a Cipher, so each call still
   * builds its own Cipher instance from the remembered name.
   */
  private static Map cipherProviders;
  /**
   * Unlike cipherProviders, this map holds the generator objects themselves, so every caller
   * asking for the same algorithm gets the same KeyPairGenerator instance.
   */
  private static Map keyPairGenerators;

  static final String vendorProperty = System.getProperty(decodeString(""));  //$NON-NLS-1$
  
  static final String versionProperty = System.getProperty(decodeString(""));  //$NON-NLS-1$
  
  /**
   * True only when the version property equals one of three decoded values and the vendor property
   * equals one of two. It is computed once at class load and decides which provider name the
   * lookups below prefer.
   */
  static final boolean isKnownPlatform = ((versionProperty.equals(decodeString("")) || versionProperty.equals(decodeString(""))  //$NON-NLS-1$ //$NON-NLS-2$
      || versionProperty.equals(decodeString(""))) &&  //$NON-NLS-1$
      (vendorProperty.equals(decodeString("")) || vendorProperty.equals(decodeString("")))); //$NON-NLS-1$ //$NON-NLS-2$
  
  static final String constantH = "";
  static final String constantI = "";
  static final String constantJ = "";
  static final String constantK = "";
  static final String constantL = "";
  static final String constantM = "";
  static final String constantN2 = ""; 
  static final String constantO = "";
  static final String constantP = "";
  static final String constantQ2 = "";
  static final String constantR = "";
  static final String constantS = "";
  
  static {
      // A null value tells getSecureRandom that no shared random source exists yet.
      secureRandom = null;
      // shared by the handshakes of all threads
      cipherProviders = Collections.synchronizedMap(new HashMap());
      keyPairGenerators = Collections.synchronizedMap(new HashMap());
  }
  
  /**
   * Returns a new Cipher for the transformation. A remembered provider is used first; otherwise
   * the provider is chosen by mode, platform and installed providers. On the uncached paths the
   * helpers record whichever provider succeeded, so the next call for the same algorithm takes the
   * cached branch.
   */
  static Cipher findCipher(String algorithm) throws NoSuchAlgorithmException
  {
      Cipher cipher = null;
      // On the cached path, failure does not retry any other provider; it becomes a
      // NoSuchAlgorithmException that carries only the built message.
      if ( cipherProviders.containsKey( algorithm ) ) {
          try {
              cipher = Cipher.getInstance( algorithm, (String) cipherProviders.get( algorithm ) );
              
              if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
                  System.out.println( 
                      decodeString("") + algorithm + decodeString("") + cipher.getProvider().getName() ); //$NON-NLS-1$ //$NON-NLS-2$
          }
          catch ( Exception e ) {
              String msg = decodeString("") + algorithm + decodeString("") ; //$NON-NLS-1$ //$NON-NLS-2$
              System.out.println(msg);
              throw new NoSuchAlgorithmException(msg);
          }
      }
      else if( ProviderConfig.isDefaultProviderOnly() ) {
          return fallbackCipher( algorithm );
      }
      else if( isKnownPlatform ) {
          if( Security.getProvider(decodeString("")) == null ) //$NON-NLS-1$
              return fallbackCipher( algorithm );
          else
              return providerCipher( algorithm, decodeString("") ); //$NON-NLS-1$
      }
      else {
          if( Security.getProvider(decodeString("")) == null ) //$NON-NLS-1$
              return fallbackCipher( algorithm );
          else
              return providerCipher( algorithm, decodeString("") ); //$NON-NLS-1$
      }
      // Reached only from the cached branch, where cipher is non-null whenever getInstance
      // succeeded.
      return cipher;
  }
  
  /**
   * Builds the cipher from the default provider and records that provider name for the algorithm.
   * Any exception, including an unknown provider, is turned into a NoSuchAlgorithmException
   * without the original exception attached.
   */
  private static Cipher fallbackCipher( String algorithm ) throws NoSuchAlgorithmException
  {
      Cipher c;
      try {
          c = Cipher.getInstance( algorithm, ProviderConfig.getDefaultProvider() );
          
          if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + ProviderConfig.getDefaultProvider() );//$NON-NLS-1$ //$NON-NLS-2$ 
          cipherProviders.put( algorithm, ProviderConfig.getDefaultProvider() );
          return c;
      }
      catch ( Exception e ) {
          String msg = decodeString("") + algorithm + decodeString("") ; //$NON-NLS-1$ //$NON-NLS-2$
          throw new NoSuchAlgorithmException(msg);
      }
  }     
  
  /**
   * Tries the named provider and returns its cipher only if getInstance succeeds and, for two
   * decoded algorithm names, a trial encryption also passes. Every failure path ends in
   * fallbackCipher, so the caller sees an exception only if the default provider fails too.
   */
  private static Cipher providerCipher( String algorithm, String provider ) throws NoSuchAlgorithmException
  {
      Cipher c = null;

      try {
          c = Cipher.getInstance(algorithm, provider);
          
          if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + provider ); //$NON-NLS-1$ //$NON-NLS-2$
          // The trial encryption runs only for these two algorithm names; for any other name, a
          // successful getInstance is enough.
          if( algorithm.equals( decodeString("") ) 
              || algorithm.equals( decodeString("") ) ) { //$NON-NLS-1$ //$NON-NLS-2$         
              // test-encrypt once so that a provider which cannot do this cipher is not used
              try {
                  SecretKeySpec secret;
                  byte[] iv;
                  // The IV is 8 bytes long, and both key choices below are used with it.
                  iv = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07 };
                  // The random source comes from getSecureRandom, so this trial can create and
                  // cache the shared SecureRandom as a side effect.
                  SecureRandom generator = CryptoFactory.getSecureRandom(decodeString("")); //$NON-NLS-1$
                  // The first name gets an 8-byte key. The other gets a 24-byte key made of the
                  // same 8 bytes repeated three times.
                  if( algorithm.equals( decodeString("") ) ) { //$NON-NLS-1$
                      byte[] keyBytes = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07 };
                      secret =  new SecretKeySpec( keyBytes, decodeString("") ); //$NON-NLS-1$
                  }
                  else {
                      byte[] keyBytes = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03,
                      (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07 }; 
                      secret = new SecretKeySpec(keyBytes, decodeString(""));  //$NON-NLS-1$
                  }
                  IvParameterSpec paramSpec = new IvParameterSpec( iv );  
                  // The provider must accept init and then finish an encryption of empty input.
                  // Any exception in either step means this provider is not used for the
                  // algorithm.
                  c.init(Cipher.ENCRYPT_MODE, secret, paramSpec, generator);
                  c.doFinal();
              }
              catch ( Exception e ) {
                  if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
                      System.out.println( 
                          decodeString("") + algorithm + decodeString("") + provider ); //$NON-NLS-1$ //$NON-NLS-2$
                  // Returns the default provider's cipher without recording the named provider, so
                  // later calls do not reuse the provider that failed.
                  return fallbackCipher(algorithm);
              }
          } 
          // The provider is recorded only after getInstance and, where it applies, the trial
          // encryption have both succeeded.
          cipherProviders.put( algorithm, provider );
          return c;
      }
      catch ( Exception e ) {
          // fall back to the default provider
      }
      // Reached when getInstance or the logging step throws.
      return fallbackCipher( algorithm );
  }
  
  /**
   * Picks the provider from the private key's algorithm and Java type rather than from installed
   * providers, and caches nothing. Keys that need the named provider fail in default-only mode
   * instead of quietly using the default. Keys of an unmatched type fail outright.
   */
  static Cipher getCipher( String algorithm, PrivateKey key ) throws NoSuchAlgorithmException
  {
      String keyAlg = key.getAlgorithm();
      String provider;
      Cipher cipher = null;
      try {
          // The key algorithm is compared case-insensitively, so the key's own spelling of the
          // name does not matter.
          if( keyAlg.equalsIgnoreCase( decodeString("") ) ) { //$NON-NLS-1$
              // This test comes before the general RSAPrivateKey branch, so a key of this type
              // takes this branch even if it also implements that interface.
              if( key instanceof PKCS11RSAPrivateKey ) {
                  provider = decodeString(""); //$NON-NLS-1$
                  
                  if ( ProviderConfig.isDefaultProviderOnly() )
                  {
                      String errMessage = decodeString("");  //$NON-NLS-1$
                      throw new NoSuchAlgorithmException( errMessage );
                  }
              }
              else if( key instanceof RSAPrivateKey ) {
                  if( isKnownPlatform ) {
                      // On the known platform, only an exact class-name match selects the named
                      // provider. A subclass of that class has a different name and gets the
                      // default.
                      if( key.getClass().getName().equals( decodeString("") ) )  { //$NON-NLS-1$
                          provider = decodeString(""); //$NON-NLS-1$
                          if ( ProviderConfig.isDefaultProviderOnly() )
                          {
                              String errMessage = decodeString("");  //$NON-NLS-1$
                              throw new NoSuchAlgorithmException( errMessage );
                          }
                      }   
                      else
                          provider = ProviderConfig.getDefaultProvider();
                  }
                  else
                      provider = ProviderConfig.getDefaultProvider();
              }
              else throw new NoSuchAlgorithmException( decodeString("") + key );  //$NON-NLS-1$
          }
          else {
              // This branch covers every key algorithm other than the one matched above, not just
              // one second algorithm.
              if( key instanceof PKCS11DSAPrivateKey ) {
                  provider = decodeString(""); //$NON-NLS-1$ //$NON-NLS-2$
                  if ( ProviderConfig.isDefaultProviderOnly() )
                  {
                      String errMessage = decodeString(""); //$NON-NLS-1$
                      throw new NoSuchAlgorithmException( errMessage );
                  }
              }
              else if( key instanceof DSAPrivateKey ) { 
                  provider = ProviderConfig.getDefaultProvider();
              }
              else if( key.getClass().getName().equals( decodeString("") ) ) { //$NON-NLS-1$
                  provider = decodeString(""); //$NON-NLS-1$
                  if ( ProviderConfig.isDefaultProviderOnly() )
                  {
                      String errMessage = decodeString("");  //$NON-NLS-1$
                      throw new NoSuchAlgorithmException( errMessage );
                  }
              }
              else throw new NoSuchAlgorithmException( decodeString("") + key ); //$NON-NLS-1$ //$NON-NLS-2$ 
          } 
          // The provider chosen above is used as given, with no fallback to the default if it
          // fails.
          cipher = Cipher.getInstance(algorithm, provider);
          if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
              System.out.println( decodeString("") + keyAlg + decodeString("") + provider ); //$NON-NLS-1$ //$NON-NLS-2$
          return cipher;
      }
      catch ( Exception e ) {
          String msg = decodeString("") + algorithm + decodeString("") ; //$NON-NLS-1$ //$NON-NLS-2$
          if( log != null && DebugLogger.isOn(decodeString(""))) {  //$NON-NLS-1$
              if (e.getMessage() != null)
                  System.out.println(e.getMessage() );
              System.out.println(msg);
          }
          throw new NoSuchAlgorithmException(msg);
      }
  }

  /**
   * Always uses the default provider, whatever the mode, platform or key, and caches nothing.
   */
  static Signature getSignatureByName(String signatureName) throws NoSuchAlgorithmException
  {
      Signature signature = null;
      try {
          signature = Signature.getInstance(signatureName, ProviderConfig.getDefaultProvider());
          if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
              System.out.println( decodeString("") + signatureName 
              + decodeString("") + ProviderConfig.getDefaultProvider() ); //$NON-NLS-1$ //$NON-NLS-2$
      
      }
      catch ( Exception e ) {
          String msg = decodeString("") + signatureName + decodeString("") + ProviderConfig.getDefaultProvider() ; //$NON-NLS-1$ //$NON-NLS-2$
          throw new NoSuchAlgorithmException(msg);
      }
      return signature;
  }
  
  /**
   * Chooses the provider with the same key-type rules as getCipher, so a change to one selection
   * usually needs the same change in the other.
   */
  static Signature getSignature( PrivateKey key, String algorithm ) throws NoSuchAlgorithmException
  {
      String keyAlg = key.getAlgorithm();
      String provider;
      Signature signature = null;
      try {
          if( keyAlg.equalsIgnoreCase( decodeString("") ) ) { //$NON-NLS-1$
              if( key instanceof PKCS11RSAPrivateKey ) {
                  provider = decodeString(""); //$NON-NLS-1$
                  if ( ProviderConfig.isDefaultProviderOnly() )
                  {
                      String errMessage = decodeString("");   //$NON-NLS-1$
                      throw new NoSuchAlgorithmException( errMessage );
                  }
              }
              else if( key instanceof RSAPrivateKey ) {
                  if( isKnownPlatform ) {
                      if( key.getClass().getName().equals( decodeString("") ) ) { //$NON-NLS-1$
                          provider = decodeString(""); //$NON-NLS-1$
                          if ( ProviderConfig.isDefaultProviderOnly() )
                          {
                              String errMessage = decodeString("");   //$NON-NLS-1$
                              throw new NoSuchAlgorithmException( errMessage );
                          }
                      }
                      else 
                          provider = ProviderConfig.getDefaultProvider();
                  }
                  else
                      provider = ProviderConfig.getDefaultProvider();
              }    
              else throw new NoSuchAlgorithmException( decodeString("") + key ); //$NON-NLS-1$
          }
          else {
              if( key instanceof PKCS11DSAPrivateKey ) {
                  provider = decodeString(""); //$NON-NLS-1$
                  if ( ProviderConfig.isDefaultProviderOnly() )
                  {
                      String errMessage = decodeString(""); //$NON-NLS-1$
                      throw new NoSuchAlgorithmException( errMessage );
                  }
              }
              else if( key instanceof DSAPrivateKey ) { 
                  provider = ProviderConfig.getDefaultProvider();
              }
              else if( key.getClass().getName().equals( decodeString("") ) ) { //$NON-NLS-1$
                  provider = decodeString(""); //$NON-NLS-1$
                  if ( ProviderConfig.isDefaultProviderOnly() )
                  {
                      String errMessage = decodeString(""); //$NON-NLS-1$
                      throw new NoSuchAlgorithmException( errMessage );
                  }
              }
              else throw new NoSuchAlgorithmException( decodeString("") + key ); //$NON-NLS-1$ 
          } 
          signature = Signature.getInstance(algorithm, provider);
          if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
              System.out.println( 
                  decodeString("") + algorithm + decodeString("") + provider ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      catch ( Exception e ) {
          // The message names the default provider even when the failed attempt used another
          // provider.
          String msg = decodeString("") + algorithm + decodeString("") + ProviderConfig.getDefaultProvider() ; //$NON-NLS-1$ //$NON-NLS-2$
          if( log != null && DebugLogger.isOn(decodeString(""))) {  //$NON-NLS-1$
              if (e.getMessage() != null)
                  System.out.println( e.getMessage() );
              System.out.println(msg);
          }
          throw new NoSuchAlgorithmException(msg);
      }
      return signature;
  }
  
  /**
   * Always uses the default provider and a fixed decoded algorithm name.
   */
  static MessageDigest getMessageDigest() 
  {
      return createMessageDigest(decodeString(""), ProviderConfig.getDefaultProvider());  //$NON-NLS-1$
  }
  
  /**
   * Prefers the named provider on the known platform when it is installed. In every other case it
   * uses the default.
   */
  static MessageDigest getMessageDigestChecked() 
  { 
      if( isKnownPlatform ) {
          if( Security.getProvider(decodeString("")) == null ) 
              return createMessageDigest(decodeString(""), ProviderConfig.getDefaultProvider());  //$NON-NLS-1$
          else {
              // Here the named provider is installed but only the default is allowed, so this
              // throws an unchecked exception instead of falling back.
              if ( ProviderConfig.isDefaultProviderOnly() )
              {
                  String errMessage = decodeString(""); //$NON-NLS-1$
                  throw new RuntimeException( errMessage );
              }
              return createMessageDigest(decodeString(""), decodeString(""));  //$NON-NLS-1$  //$NON-NLS-2$
          }
      }
      return createMessageDigest(decodeString(""), ProviderConfig.getDefaultProvider());  //$NON-NLS-1$
  }
  
  /**
   * Wraps both checked lookup exceptions in RuntimeException with the cause kept, so the digest
   * getters declare no checked exceptions.
   */
  private static MessageDigest createMessageDigest( String algorithm , String digestProvider ) 
  {
      MessageDigest md;
      try {
          md = MessageDigest.getInstance(algorithm, digestProvider);
          if( log != null && DebugLogger.isOn(decodeString(""))) //$NON-NLS-1$
              System.out.println( 
                  decodeString("") + algorithm + decodeString("") + digestProvider ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      catch( NoSuchAlgorithmException e ) {
          String msg = decodeString("") + algorithm + decodeString("") + digestProvider; //$NON-NLS-1$ //$NON-NLS-2$
          if( log != null && DebugLogger.isOn(decodeString(""))) {  //$NON-NLS-1$
              System.out.println( msg );
          }
          throw new RuntimeException(decodeString("") + algorithm + decodeString(""), e);  //$NON-NLS-1$ //$NON-NLS-2$
      }
      catch( NoSuchProviderException e ) {
          String msg = decodeString("") + digestProvider; //$NON-NLS-1$
          if( log != null && DebugLogger.isOn(decodeString(""))) {  //$NON-NLS-1$
              System.out.println( msg );
          }
          throw new RuntimeException( decodeString("") + digestProvider, e); //$NON-NLS-1$
      }
      return md;
  }  
    
  /**
   * Returns the cached generator instance if there is one; otherwise it chooses a provider the
   * same way findCipher does. Each successful creation is cached, so repeated calls share one
   * object.
   */
  static KeyPairGenerator getKeyPairGenerator( String algorithm ) throws NoSuchAlgorithmException 
  { 
      if ( keyPairGenerators.containsKey( algorithm ) ) {
          Object generator = keyPairGenerators.get( algorithm ); 
          if( log != null && DebugLogger.isOn(decodeString("")))//$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + (((KeyPairGenerator)generator).getProvider().getName() ));  //$NON-NLS-1$ //$NON-NLS-2$
          return (KeyPairGenerator) generator;
      }
      else if( ProviderConfig.isDefaultProviderOnly() )
          return createKeyPairGenerator( algorithm );
      else if( isKnownPlatform ) {
          if( Security.getProvider( decodeString("") ) == null )  //$NON-NLS-1$
              return createKeyPairGenerator( algorithm );
          else 
              return createKeyPairGeneratorWithProvider( algorithm, decodeString("") ); 
      }
      else { 
          if( Security.getProvider( decodeString("") ) == null ) //$NON-NLS-1$
              return createKeyPairGenerator( algorithm );
          else
              return createKeyPairGeneratorWithProvider( algorithm, decodeString("") );
      }
  }
  
  private static KeyPairGenerator createKeyPairGenerator( String algorithm ) throws NoSuchAlgorithmException 
  { 
      KeyPairGenerator keyPairGen;
      try {
          keyPairGen = KeyPairGenerator.getInstance(algorithm, ProviderConfig.getDefaultProvider());
          if( log != null && DebugLogger.isOn(decodeString("")))//$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + ProviderConfig.getDefaultProvider()); //$NON-NLS-1$ //$NON-NLS-2$ 
          // If two threads race here, the later put replaces the earlier generator; both
          // generators are usable.
          keyPairGenerators.put( algorithm, keyPairGen );
          return keyPairGen;
      }
      catch ( Exception e ) {
          String msg = decodeString("") + algorithm + decodeString("") + ProviderConfig.getDefaultProvider(); //$NON-NLS-1$ //$NON-NLS-2$
          throw new NoSuchAlgorithmException(msg);
      }
  }
  
  /**
   * Any failure with the named provider, including the provider lookup or the logging step, falls
   * through to the default-provider attempt.
   */
  private static KeyPairGenerator createKeyPairGeneratorWithProvider( String algorithm, String provider ) throws NoSuchAlgorithmException 
  { 
      KeyPairGenerator keyPairGen;
      try {
          keyPairGen = KeyPairGenerator.getInstance(algorithm, provider);
          if( log != null && DebugLogger.isOn(decodeString("")))//$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + provider ); //$NON-NLS-1$ //$NON-NLS-2$ 
          keyPairGenerators.put( algorithm, keyPairGen );
          return keyPairGen;
      }
      catch ( Exception e ) {
          // fall back to the default provider
      }
      return createKeyPairGenerator( algorithm );
  }
        
  /**
   * Once a random source is cached, it is returned for any algorithm argument; after that, the
   * argument only appears in the debug line. Otherwise the choice between the named and default
   * provider follows the same rules as findCipher.
   */
  static SecureRandom getSecureRandom( String algorithm )  throws NoSuchAlgorithmException 
  {
      if ( secureRandom != null ) {
          if( log != null && DebugLogger.isOn(decodeString("")))//$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + secureRandom.getProvider().getName());//$NON-NLS-1$ //$NON-NLS-2$ 
          return secureRandom;
      }
      else if( ProviderConfig.isDefaultProviderOnly() )
          return createDefaultSecureRandom(algorithm);
      else if( isKnownPlatform ) {
          if( Security.getProvider(decodeString("")) == null ) 
              return createDefaultSecureRandom(algorithm);
          else
              return createSecureRandom(algorithm, decodeString(""));  //$NON-NLS-1$  
      }
      else {
          if( Security.getProvider(decodeString("")) == null ) //$NON-NLS-1$
              return createDefaultSecureRandom(algorithm);
          else
              return createSecureRandom(algorithm, decodeString(""));  //$NON-NLS-1$
      }
  }
  
  private static SecureRandom createSecureRandom( String algorithm, String provider )  throws NoSuchAlgorithmException 
  {
      try {
          // The result is assigned straight to the shared field, so the first successful creation
          // is what all later calls receive.
          secureRandom = SecureRandom.getInstance(algorithm, provider);
          if( log != null && DebugLogger.isOn(decodeString("")))//$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + provider ); //$NON-NLS-1$ //$NON-NLS-2$ 
          return secureRandom;
      }
      catch ( Exception e ) {
          // fall back to the default provider
      }
      // Reached when the named provider cannot supply the algorithm or is not found.
      return createDefaultSecureRandom(algorithm);
  }
  
  private static SecureRandom createDefaultSecureRandom( String algorithm )  throws NoSuchAlgorithmException 
  {
      try {
          // Also sets the shared field, so a default-provider instance, once created, is the one
          // reused.
          secureRandom = SecureRandom.getInstance(algorithm, ProviderConfig.getDefaultProvider());
          if( log != null && DebugLogger.isOn(decodeString("")))//$NON-NLS-1$
              System.out.println(
                  decodeString("") + algorithm + decodeString("") + ProviderConfig.getDefaultProvider()); //$NON-NLS-1$ //$NON-NLS-2$ 
          return secureRandom;
      }
      catch ( Exception e ) {
          // This message is printed only when debugging is on, then thrown without the original
          // exception attached.
          String msg = decodeString("") + algorithm + decodeString("") + ProviderConfig.getDefaultProvider(); //$NON-NLS-1$ //$NON-NLS-2$
          if( log != null && DebugLogger.isOn(decodeString("")))  //$NON-NLS-1$
              System.out.println(msg);
          throw new NoSuchAlgorithmException(msg);
      }
  }
    
  /**
   * XORs each character with one of five fixed characters, chosen by its index modulo 5. For
   * example, index 7 uses the third character, since 7 mod 5 is 2, and index 10 starts the cycle
   * again. The length is kept, and because XOR undoes itself, applying the method twice returns
   * the input.
   */
  private static String decodeString(String toDecode) {
    char[] chars = toDecode.toCharArray();
  
    for (int i = 0, n = chars.length; i < n; i++) {
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 'b');
        break;
      case 1:
        chars[i] = (char) (chars[i] ^ 'J');
        break;
      case 2:
        chars[i] = (char) (chars[i] ^ '>');
        break;
      case 3:
        chars[i] = (char) (chars[i] ^ '|');
        break;
      default:
        chars[i] = (char) (chars[i] ^ ']');
        break;
      }
    }
    return new String(chars);
  }
}
