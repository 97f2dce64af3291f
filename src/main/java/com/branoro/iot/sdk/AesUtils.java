/*
 * Provides AES in CBC mode with no cipher padding, so every input must be a multiple of 16 bytes;
 * padToBlock produces such input by extending data with random hex-digit characters. Encryption
 * and decryption both use a freshly allocated 16-byte IV, so the two directions pair up. Each
 * checked JCE exception is logged and rethrown as an SstException, with encryption and decryption
 * using separate code ranges. decryptAesWithKey takes a hex key string and converts it with
 * ByteUtils.fromHex before delegating to decryptAes.
 */
package com.branoro.iot.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 */
public class AesUtils {

    /**
     * Volatile is required by the double-checked locking in getInstance, so other threads never
     * see a reference to a half-built instance.
     */
    private static volatile AesUtils instance = null;

    /**
     * The second null check inside the lock stops two racing threads from each creating an
     * instance. Every crypto method is static, so the instance carries no state.
     */
    public static AesUtils getInstance() {
        if (instance == null) {
            synchronized (AesUtils.class) {
                if (instance == null) {
                    instance = new AesUtils();
                }
            }
        }
        return instance;
    }

    /**
     * AES加密
     *
     * @param src 加密数据
     * @param key 密钥
     * @return 加密后的数据
     */
    public static byte[] encryptAes(byte[] src, byte[] key) throws SstException {
        try {
            // A key whose length is not an AES size (16, 24 or 32 bytes) makes cipher.init throw
            // InvalidKeyException, which becomes code 203.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            // With NoPadding, doFinal throws IllegalBlockSizeException (code 204) when src is not
            // block aligned. For example, a 20-byte input fails unless it first goes through
            // padToBlock.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            try {
                // new byte[16] is zero-filled, so every call uses the same IV; decryptAes builds
                // an identical one, which a round trip depends on.
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
            } catch (InvalidAlgorithmParameterException e) {
                Logger.logError("encryptAES error", e.getMessage());
                throw new SstException(200);
            }

            return cipher.doFinal(src);

        } catch (NoSuchAlgorithmException e) {
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(201);
        } catch (NoSuchPaddingException e) {
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(202);
        } catch (InvalidKeyException e) {
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(203);
        } catch (IllegalBlockSizeException e) {
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(204);
        } catch (BadPaddingException e) {
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(205);
        }
    }

    /**
     * @param data 未对齐的数据
     * @return 按16字节对齐的数据，不足的填充随机字符
     */
    public static byte[] padToBlock(byte[] data) {
        // Aligned input, including an empty array, is returned as the same array rather than a
        // copy.
        if (data.length % 16 == 0) {
            return data;
        }

        // The size rounds up to the next multiple of 16. For example, 20 bytes gives 20 + 16 - 4 =
        // 32.
        byte[] padding = new byte[data.length + 16 - data.length % 16];

        Random rand = new Random();
        // The whole buffer is filled first and the data is then copied over the front, so only the
        // tail keeps the random characters. Each filler byte is one of the sixteen ASCII hex
        // digits.
        for (int i = 0; i < padding.length; i++) {
            padding[i] = (byte) "0123456789abcdef".charAt(rand.nextInt(16));
        }

        System.arraycopy(data, 0, padding, 0, data.length);
        return padding;
    }

    /**
     * AES解密，密钥为16进制字符串
     *
     * @param src 解密数据
     * @param key 16进制密钥
     * @return 解密后的数据
     */
    public static byte[] decryptAesWithKey(byte[] src, String key) throws SstException {
        // The hex string must decode to an AES key length; 32 hex characters yield a 16-byte key.
        return decryptAes(src, ByteUtils.fromHex(key));
    }


    /**
     * AES解密
     *
     * @param src 解密数据
     * @param key 密钥
     * @return 解密后的数据
     */
    public static byte[] decryptAes(byte[] src, byte[] key) throws SstException {
        try {

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            try {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
            } catch (InvalidAlgorithmParameterException e) {
                Logger.logError("encryptAES error", e.getMessage());
                throw new SstException(210);
            }
            // The output is as long as the input, so any filler added by padToBlock is still
            // present and must be removed by the caller.
            return cipher.doFinal(src);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(211);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(212);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(213);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(214);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Logger.logError("encryptAES error", e.getMessage());
            throw new SstException(215);
        }
    }
}
