/*
 * Implements a Kerberos encryption type with 8-byte blocks and 24-byte keys, in which every
 * message key is derived from a base key and a usage number. encrypt and decrypt each derive an
 * encryption key and an integrity key through deriveKey, which chains des3encrypt calls and
 * expands the 21 resulting bytes with makeKey. hmacSha1 supplies a 20-byte checksum over the
 * plaintext, and a message is laid out as cipher text followed by that checksum. stringToKey turns
 * a password into a base key by the same folding and expansion. The plaintext from the last
 * successful decrypt stays on the instance and is read back through decryptedData.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends AbstractEType {
    /**
     * Key usage numbers passed as the usage argument of encrypt, decrypt and deriveKey. They
     * become the first four bytes of the derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    public static final int BLOCK_SIZE = 8;
    /**
     * Selector values for the fifth byte of a derivation constant (0x99, 0xAA and 0x55 as unsigned
     * bytes). encrypt and decrypt use the last two to split one usage into an encryption key and
     * an integrity key.
     */
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    public static final int KEY_SIZE = 24;
    /**
     * deriveKey produces this many bytes, and makeKey spreads them over three 8-byte groups to
     * reach KEY_SIZE.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Label placed before every debug line this class writes.
     */
    private static String DES3 = decodeText("");
    /**
     * One encoder shared by all instances for hex dumps in debug output.
     */
    private static HexDumpEncoder encoder = new HexDumpEncoder();
    private static final byte[] KERBEROS = {};
    private static final int KD_USAGE_MAX = 24;
    private static final int KD_USAGE_MIN = 1;
    /**
     * Substituted whenever a caller passes a null IV.
     */
    private static final byte[] ZERO_IV = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set only by a successful decrypt. It holds the plaintext with the confounder removed until
     * the next successful decrypt overwrites it.
     */
    private byte[] decrypted = null;

    public int eType() {
        return 16;
    }

    /**
     * Ignores its argument and returns the result of the most recent successful decrypt on this
     * instance, or null if none has succeeded yet.
     */
    public final byte[] decryptedData(byte[] data) {
        return this.decrypted;
    }

    public int confounderSize() {
        return 8;
    }

    public int minimumPadSize() {
        return 0;
    }

    public int blockSize() {
        return BLOCK_SIZE;
    }

    public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
        return null;
    }

    public int checksumSize() {
        return -1;
    }

    public int checksumType() {
        return -1;
    }

    public int keyType() {
        return 16;
    }

    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * The overloads without a usage number are refused through I18NException. Callers must use the
     * forms that take a usage, because keys are derived per usage.
     */
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeText(""));
        return null;
    }

    public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeText(""));
    }

    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeText(""));
        return null;
    }

    public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeText(""));
    }

    public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /**
     * Expects data laid out as encrypt produces it: cipher text, then a 20-byte checksum. A
     * 52-byte input, for example, splits into 32 bytes of cipher text and 20 bytes of checksum.
     */
    public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText("")).out(7, String.valueOf(DES3) + decodeText("") + usage);
        }
        checkInputs(data, key, iv, usage);
        // Input shorter than 20 bytes cannot even hold the checksum.
        if (data.length < 20) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        if (iv == null) {
            iv = ZERO_IV;
        }
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            byte[] constant = new byte[5];
            // The constant is the usage in big-endian order plus one selector byte. Usage 3 gives
            // 00 00 00 03 AA for the encryption key and 00 00 00 03 55 for the integrity key.
            intToBytesMSBF(usage, constant);
            int cipherLength = data.length - 20;
            byte[] cipherText = new byte[cipherLength];
            System.arraycopy(data, 0, cipherText, 0, cipherLength);
            constant[4] = -86;
            encryptionKey = deriveKey(key, constant);
            // Mode 2 is Cipher.DECRYPT_MODE.
            byte[] plainText = des3encrypt(cipherText, iv, encryptionKey, 2);
            byte[] checksum = new byte[20];
            System.arraycopy(data, cipherLength, checksum, 0, 20);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // The checksum covers the decrypted plaintext, confounder included, so it can only be
            // checked after decryption.
            byte[] computedChecksum = hmacSha1(plainText, integrityKey);
            // isEqual compares the whole arrays rather than stopping at the first byte that
            // differs.
            if (!MessageDigest.isEqual(computedChecksum, checksum)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug krb5Debug = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
                    krb5Debug.out(7, String.valueOf(DES3) + decodeText(""));
                    krb5Debug.out(7, String.valueOf(DES3) + decodeText("") + new HexDumpEncoder().encodeBuffer(checksum));
                }
                // Reported as error code 31, the same code used below for a plaintext too short to
                // hold a confounder.
                throw new KrbApErrException(31);
            } else if (plainText.length >= BLOCK_SIZE) {
                // strip the confounder
                byte[] result = new byte[(plainText.length - BLOCK_SIZE)];
                System.arraycopy(plainText, BLOCK_SIZE, result, 0, result.length);
                this.decrypted = result;
                if (Krb5Debug.on(7)) {
                    Krb5Debug krb5Debug2 = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
                    // only the length is logged, the plaintext may hold keys
                    krb5Debug2.out(7, String.valueOf(DES3) + decodeText("") + this.decrypted.length);
                }
            } else {
                throw new KrbApErrException(31, decodeText(""), null);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e2) {
            throw new KrbCryptoException(e2.toString(), true);
        } finally {
            // Derived keys are zeroed on every exit path, on success or failure. The caller's key
            // array is not touched.
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    /**
     * Returns the confounder, the data and zero padding as cipher text, followed by a 20-byte
     * checksum of that padded plaintext.
     */
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText("")).out(7, String.valueOf(DES3) + decodeText("") + usage);
        }
        checkInputs(data, key, iv, usage);
        if (iv == null) {
            iv = ZERO_IV;
        }
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);
            constant[4] = -86;
            encryptionKey = deriveKey(key, constant);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(key, constant);
            // Pads to a multiple of BLOCK_SIZE. For 13 bytes of data, 13 % 8 = 5, so 3 zero bytes
            // are added and the plaintext with its confounder is 24 bytes; 16 bytes of data need
            // no padding.
            int padLength = 0;
            if (data.length % BLOCK_SIZE != 0) {
                padLength = BLOCK_SIZE - (data.length % BLOCK_SIZE);
            }
            // An 8-byte confounder from ConfounderGenerator goes before the data. decrypt strips
            // exactly BLOCK_SIZE bytes, so both sizes must stay equal.
            byte[] confounder = ConfounderGenerator.generate(BLOCK_SIZE);
            byte[] plainText = new byte[confounder.length + data.length + padLength];
            System.arraycopy(confounder, 0, plainText, 0, confounder.length);
            System.arraycopy(data, 0, plainText, confounder.length, data.length);
            if (padLength != 0) {
                Arrays.fill(plainText, confounder.length + data.length, plainText.length, (byte) 0);
            }
            byte[] cipherText = des3encrypt(plainText, iv, encryptionKey, 1);
            // The checksum is taken over the plaintext, not the cipher text, which matches what
            // decrypt verifies.
            byte[] checksum = hmacSha1(plainText, integrityKey);
            byte[] result = new byte[(cipherText.length + checksum.length)];
            System.arraycopy(cipherText, 0, result, 0, cipherText.length);
            System.arraycopy(checksum, 0, result, cipherText.length, checksum.length);
            if (Krb5Debug.on(7)) {
                Krb5Debug krb5Debug = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
                krb5Debug.out(7, String.valueOf(DES3) + decodeText("") + encoder.encodeBuffer(result));
            }
            return result;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e2) {
            throw new KrbCryptoException(e2.toString(), true);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte) 0);
            }
        }
    }

    /**
     * Rejects null data or key, a key other than 24 bytes and an IV other than 8 bytes. A null IV
     * passes here and callers then replace it with ZERO_IV.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(decodeText(""), new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
        }
        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(decodeText(""), new Integer[]{new Integer(BLOCK_SIZE), new Integer(iv.length)});
        }
    }

    /**
     * Runs one cipher operation in the given mode, where 1 is Cipher.ENCRYPT_MODE and 2 is
     * Cipher.DECRYPT_MODE, and uses ZERO_IV for a null IV. Any exception from the provider is
     * rethrown as KrbCryptoException.
     */
    public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(decodeText(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, decodeText(""));
            if (iv == null) {
                iv = ZERO_IV;
            }
            cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());
            byte[] output = cipher.doFinal(data);
            if (Krb5Debug.on(7)) {
                Krb5Debug krb5Debug = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
                // only the length is logged, the output may be key material or plaintext
                krb5Debug.out(7, String.valueOf(DES3) + decodeText("") + output.length);
            }
            return output;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the MAC of data under key and insists on a 20-byte result, because the message
     * layout and the split in decrypt both assume that size.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] digest = null;
        try {
            Mac mac = Mac.getInstance(decodeText(""));
            mac.init(new SecretKeySpec(key, decodeText("")));
            mac.update(data);
            digest = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        if (digest.length != 20) {
            throw new KrbCryptoException(decodeText(""), new Integer[]{new Integer(digest.length), new Integer(20)});
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug krb5Debug = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
            krb5Debug.out(7, String.valueOf(DES3) + decodeText("") + encoder.encodeBuffer(digest));
        }
        return digest;
    }

    /**
     * Writes value big-endian into the first four bytes and leaves any later bytes alone, which
     * lets encrypt and decrypt set a fifth selector byte afterward. For example, 0x01020304 gives
     * 01 02 03 04.
     */
    static final void intToBytesMSBF(int value, byte[] bytes) {
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) value;
    }

    private static final byte[] intToBytesMSBF(int n) {
        byte[] array = new byte[4];
        intToBytesMSBF(n, array);
        return array;
    }

    /**
     * Folds the password to 21 bytes and expands them to a 24-byte key with makeKey. It then
     * derives the final key from that key with the KERBEROS constant.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        return deriveKey(makeKey(new NFoldBytes(password).fold(21)), KERBEROS);
    }

    public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        // With a salt, the two strings are joined before folding. Without one, only the password
        // is used.
        if (salt != null) {
            return stringToKey(String.valueOf(password) + salt);
        }
        return stringToKey(password);
    }

    /**
     * Encodes the constant with the charset named in the call and falls back to the platform
     * default if that fails. It then derives the key as for byte constants.
     */
    public static final byte[] deriveKey(byte[] key, String constant) throws KrbCryptoException {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        byte[] constantBytes = null;
        try {
            constantBytes = constant.getBytes(decodeText(""));
        } catch (Exception e) {
            constantBytes = constant.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    /**
     * Uses the usage alone as a four-byte big-endian constant, with no selector byte. Usage 24
     * gives 00 00 00 18.
     */
    public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException {
        return deriveKey(key, intToBytesMSBF(usage));
    }

    /**
     * Brings the constant to one block: an 8-byte constant is used as is, and any other length is
     * n-folded to 8 bytes.
     */
    public static final byte[] deriveKey(byte[] k, byte[] n) throws KrbCryptoException {
        byte[] block;
        if (k == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        if (n == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        if (k.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(decodeText(""), new Integer[]{new Integer(KEY_SIZE), new Integer(k.length)});
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
            // only the key length is logged, never the key bytes
            debug.out(7, String.valueOf(DES3) + decodeText("") + k.length);
            debug.out(7, String.valueOf(DES3) + decodeText("") + encoder.encodeBuffer(n));
        }
        byte[] encrypted = null;
        byte[] keyBytes = new byte[21];
        if (n.length == BLOCK_SIZE) {
            block = new byte[BLOCK_SIZE];
            System.arraycopy(n, 0, block, 0, BLOCK_SIZE);
        } else {
            block = new NFoldBytes(n).fold(BLOCK_SIZE);
        }
        // Each pass encrypts the previous output with k and a zero IV and appends the result. The
        // passes at offsets 0 and 8 copy 8 bytes each, and the pass at 16 copies the last 5, so
        // three encryptions fill 21 bytes.
        int i = 0;
        while (i < 21) {
            encrypted = des3encrypt(block, null, k, 1);
            if (21 - i <= BLOCK_SIZE) {
                System.arraycopy(encrypted, 0, keyBytes, i, 21 - i);
                break;
            }
            System.arraycopy(encrypted, 0, keyBytes, i, BLOCK_SIZE);
            System.arraycopy(encrypted, 0, block, 0, BLOCK_SIZE);
            i += BLOCK_SIZE;
        }
        // Intermediate blocks are cleared before the key is expanded. encrypted is non-null here
        // because the loop always runs at least once.
        Arrays.fill(block, (byte) 0);
        Arrays.fill(encrypted, (byte) 0);
        byte[] derivedKey = makeKey(keyBytes);
        if (Krb5Debug.on(7)) {
            Krb5Debug krb5Debug = new Krb5Debug(String.valueOf(decodeText("")) + Thread.currentThread().getName() + decodeText(""));
            krb5Debug.out(7, String.valueOf(DES3) + decodeText("") + derivedKey.length);
        }
        return derivedKey;
    }

    /**
     * Spreads 21 bytes into three 8-byte groups. Each group takes 7 input bytes, and its eighth
     * byte collects their lowest bits, with bit 0 of byte j moving to bit j+1.
     */
    private static final byte[] makeKey(byte[] keyBytes) {
        if (keyBytes == null) {
            I18NException.throwIllegalArgumentException(decodeText(""));
        }
        if (keyBytes.length != 21) {
            I18NException.throwIllegalArgumentException(decodeText(""), new Integer[]{new Integer(keyBytes.length), new Integer(21)});
        }
        byte[] key = new byte[KEY_SIZE];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(keyBytes, i * 7, key, i * BLOCK_SIZE, 7);
            // If only the first and third bytes of a group are odd, the eighth byte is
            // (1<<1)|(1<<3) = 10. ParityAdjuster.adjust then receives that group's offset.
            key[(i * BLOCK_SIZE) + 7] = (byte) ((((key[i * BLOCK_SIZE] & 255) & 1) << 1) | (((key[(i * BLOCK_SIZE) + 1] & 255) & 1) << 2) | (((key[(i * BLOCK_SIZE) + 2] & 255) & 1) << 3) | (((key[(i * BLOCK_SIZE) + 3] & 255) & 1) << 4) | (((key[(i * BLOCK_SIZE) + 4] & 255) & 1) << 5) | (((key[(i * BLOCK_SIZE) + 5] & 255) & 1) << 6) | (((key[(i * BLOCK_SIZE) + 6] & 255) & 1) << 7));
            ParityAdjuster.adjust(key, i * BLOCK_SIZE);
        }
        return key;
    }

    /**
     * Returns a copy of its argument in which each character is XORed with a key chosen by the
     * character's index modulo 5. Index 4 keeps the initial key of 117.
     */
    private static String decodeText(String paramString) {
        boolean checkEnd;
        char[] charArray = paramString.toCharArray();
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
                    int key = 117;
                    char c = target[pos];
                    switch (i % 5) {
                        case 0:
                            key = 84;
                            break;
                        case 1:
                            key = 55;
                            break;
                        case 2:
                            key = 27;
                            break;
                        case 3:
                            key = 38;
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
