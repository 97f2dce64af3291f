/*
 * Gives the SDK one shared instance that hashes and encrypts bytes or text. Each text method turns
 * the string into UTF-8 bytes, passes them to the private digest or aes helper, and hex-encodes
 * the result through ByteUtils; decodeAES runs the same path in reverse. The built-in key is
 * computed once in the constructor and then reused by emd5WithoutKey and both 32-byte AES forms.
 */
package com.branoro.iot.sdk.common.utils;

import com.branoro.iot.sdk.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5, SHA-256 and AES (ECB, PKCS5 padding) for the SDK. Text ciphers take the key's UTF-8 bytes
 * and give lowercase hex. The "WithoutKey" forms use the SDK's built-in key.
 */
public final class EncodeAndDecodeUtils {

    private static final EncodeAndDecodeUtils INSTANCE = new EncodeAndDecodeUtils();

    /** Built-in 32-byte key of the packet cipher and signature: SHA-256 of a fixed label. */
    private final byte[] builtInKey;

    private EncodeAndDecodeUtils() {
        // SHA-256 always yields 32 bytes, so the WithoutKey AES methods run AES-256.
        builtInKey = digest("SHA-256", "com.branoro.iot.sdk.packet".getBytes(StandardCharsets.UTF_8));
    }

    public static EncodeAndDecodeUtils getInstance() {
        return INSTANCE;
    }

    public String encodeMD5(String text) {
        return ByteUtils.toHex(encodeMD5(text.getBytes(StandardCharsets.UTF_8)));
    }

    public byte[] encodeMD5(byte[] data) {
        return digest("MD5", data);
    }

    /** MD5 of the data followed by the built-in key. */
    public byte[] emd5WithoutKey(byte[] data) {
        // The key is appended after the data, so a 10-byte input is hashed as a 42-byte array.
        byte[] all = new byte[data.length + builtInKey.length];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(builtInKey, 0, all, data.length, builtInKey.length);
        return digest("MD5", all);
    }

    public String encodeSHA(String text) {
        return ByteUtils.toHex(digest("SHA-256", text.getBytes(StandardCharsets.UTF_8)));
    }

    public String encodeAES(String text, String key) throws Exception {
        // The key's UTF-8 bytes are used as given, and AES accepts only 16, 24 or 32 bytes, so a
        // key such as "abc" makes cipher.init throw InvalidKeyException.
        return ByteUtils.toHex(aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8)));
    }

    public String decodeAES(String hex, String key) throws Exception {
        // Hex whose byte length is not a whole number of 16-byte blocks makes doFinal throw
        // instead of returning text.
        return new String(aes(Cipher.DECRYPT_MODE, ByteUtils.fromHex(hex), key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public byte[] eaes32WithoutKey(byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, data, builtInKey);
    }

    public byte[] daes32WithoutKey(byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, data, builtInKey);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) throws Exception {
        // PKCS5 padding always adds at least one byte, so a 16-byte input encrypts to 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            // Any failure, a null data array included, comes out as IllegalStateException, so
            // callers need no checked-exception handling.
            throw new IllegalStateException(e);
        }
    }
}
