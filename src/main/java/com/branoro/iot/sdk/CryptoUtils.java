/*
 * Static facade over the shared EncodeAndDecodeUtils instance for MD5, SHA and AES helpers, which
 * catch every exception and return null instead of throwing. encryptAes and decryptAes first turn
 * an arbitrary passphrase into a key made of the first 16 characters of its MD5 string. The
 * WithKey variants pass the key to the encoder unchanged, and the NoKey variants call the
 * encoder's keyless byte routines. Null or empty string arguments return null before the encoder
 * is called.
 */
package com.branoro.iot.sdk;

import com.branoro.iot.sdk.common.utils.EncodeAndDecodeUtils;

import java.util.Locale;

public final class CryptoUtils {
    /**
     * The encoder is fetched once, when the class initializes, and then reused by every method.
     */
    private static final EncodeAndDecodeUtils encoder = EncodeAndDecodeUtils.getInstance();

    public static String md5(String toEncode) {
        return encoder.encodeMD5(toEncode);
    }

    public static byte[] md5Bytes(byte[] toEncoded) {
        return encoder.encodeMD5(toEncoded);
    }

    public static byte[] md5NoKey(byte[] toEncoded) {
        return encoder.emd5WithoutKey(toEncoded);
    }

    public static String shaHex(String toEncode) {
        // Lowercasing uses the default locale, so callers should not depend on the case of the
        // encoder's raw output.
        return encoder.encodeSHA(toEncode).toLowerCase(Locale.getDefault());
    }

    public static String encryptAes(String toEncrypt, String key) {
        try {
            if (isNullOrEmpty(toEncrypt) || isNullOrEmpty(key)) {
                return null;
            }

            // The caller's key is replaced by the derived key, so the same passphrase must be
            // passed to decryptAes for decryption to match.
            key = deriveAesKey(key);
            return key == null ? null : encoder.encodeAES(toEncrypt, key);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static String decryptAes(String toDecrypt, String key) {
        try {
            if (isNullOrEmpty(toDecrypt) || isNullOrEmpty(key)) {
                return null;
            }

            key = deriveAesKey(key);
            return key == null ? null : encoder.decodeAES(toDecrypt, key);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static String encryptAesWithKey(String toEncrypt, String key) {
        try {
            if (isNullOrEmpty(toEncrypt) || isNullOrEmpty(key)) {
                return null;
            }

            return encoder.encodeAES(toEncrypt, key);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static String decryptAesWithKey(String toDecrypt, String key) {
        try {
            if (isNullOrEmpty(toDecrypt) || isNullOrEmpty(key)) {
                return null;
            }

            return encoder.decodeAES(toDecrypt, key);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static byte[] encryptAesNoKey(byte[] toEncrypt) {
        try {
            if (toEncrypt == null) {
                return null;
            }
            return encoder.eaes32WithoutKey(toEncrypt);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike encryptAesNoKey there is no null check; any exception the encoder raises, including
     * one caused by null, is caught and turned into null.
     */
    public static byte[] decryptAesNoKey(byte[] toDecrypt) {
        try {
            return encoder.daes32WithoutKey(toDecrypt);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    // 取MD5值的前16位作为AES密钥
    private static String deriveAesKey(String toMD5) {
        // substring(0, 16) throws when the digest string has fewer than 16 characters. Both
        // callers call this inside their try blocks, so that case also ends in a null result.
        String key = encoder.encodeMD5(toMD5);
        return key != null ? key.substring(0, 16) : null;
    }

    private static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
