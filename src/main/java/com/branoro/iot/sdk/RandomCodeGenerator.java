/*
 * Builds 16-entry random code tables from a MAC and password, and will not hand out the same table
 * twice within two minutes, remembering each table's hex form with its issue time in a static map.
 * Also converts tables to hex and makes 16-byte alphanumeric values.
 */
package com.branoro.iot.sdk;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RandomCodeGenerator {

    private static final String TAG = RandomCodeGenerator.class.getSimpleName();

    private static RandomCodeGenerator instance;
    /**
     * Entries are only replaced, never dropped, so the map grows with each new table.
     */
    private static Map<String, Long> generatedCodes = new HashMap<>();

    private RandomCodeGenerator() {
    }

    /**
     * 获取{@link RandomCodeGenerator}实例
     *
     * @return {@link RandomCodeGenerator}实例
     */
    public static RandomCodeGenerator getInstance() {
        if (instance == null) {
            synchronized (RandomCodeGenerator.class) {
                instance = new RandomCodeGenerator();
            }
        }
        return instance;
    }

    /**
     * 生成并返回一个由16个元素组成的数组
     *
     * @return 生成16个元素组成的随机数表
     */
    public static int[] generateRandomCode(String mac, String password) {
        int[] randomCode;
        while (true) {
            randomCode = new int[16];
            if (mac == null) {
                // A null mac returns at once, before anything is recorded.
                return randomCode;
            }
            byte[] macArray = HexUtils.hexToBytes(mac);
            byte[] passwordArray = new byte[0];
            try {
                passwordArray = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logError(TAG, "create random code failed : " + e.getMessage());
            }
            // Only the first 6 MAC bytes are used, so mac must decode to at least 6 bytes; the
            // password's UTF-8 bytes follow them.
            byte[] newSource = new byte[6 + passwordArray.length];
            System.arraycopy(macArray, 0, newSource, 0, 6);
            System.arraycopy(passwordArray, 0, newSource, 6, passwordArray.length);
            Logger.logDebug(TAG, "newSource: " + HexUtils.bytesToHex(newSource));
            byte[] md5Bytes = CryptoUtils.md5Bytes(newSource);
            Logger.logDebug(TAG, "md5Array: " + HexUtils.bytesToHex(md5Bytes));
            Random random = new SecureRandom();
            byte[] seedBytes = new byte[2];
            random.nextBytes(seedBytes);
            // Entries 0–1 come from the two random bytes and entries 2–15 from MD5 bytes 0–13, so
            // only the first two entries change between attempts.
            for (int i = 0; i < 16; i++) {
                if (i < seedBytes.length) {
                    randomCode[i] = toUnsignedByte(seedBytes[i]);
                } else {
                    randomCode[i] = toUnsignedByte(md5Bytes[i - 2]);
                }
            }
            // Keyed by the code's hex, so an equal code generated again is found.
            String key = toHexString(randomCode);
            if (!generatedCodes.containsKey(key)) {
                generatedCodes.put(key, System.currentTimeMillis());
                break;
            }
            // 2 * 60 * 1000 = 120000 ms: a table last issued more than two minutes ago is issued
            // again with a fresh time; otherwise the loop draws new random bytes.
            if (System.currentTimeMillis() - generatedCodes.get(key) > 2 * 60 * 1000) {
                generatedCodes.remove(key);
                generatedCodes.put(key, System.currentTimeMillis());
                break;
            }
            Logger.logWarn(TAG, "repeat:0");
        }
        Logger.logDebug(TAG, "put into mapping table : random array = " + HexUtils.intsToHex(randomCode));
        return randomCode;
    }

    private static int toUnsignedByte(byte x) {
        int result;
        if (x < 0) {
            // Maps a signed byte to 0–255, e.g. -1 becomes 255 and 127 stays 127.
            result = x + 256;
        } else {
            result = x;
        }
        return result;
    }

    /**
     * 将int数组转为Hex
     *
     * @param codes int数组
     * @return 数组的hex
     */
    public static String toHexString(int[] codes) {
        if (codes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int code : codes) {
            // Pads single-digit values, so 5 gives "05" and 171 gives "ab"; values above 255 would
            // give more than two digits.
            if (code < 16) {
                sb.append("0").append(Integer.toHexString(code));
            } else {
                sb.append(Integer.toHexString(code));
            }
        }
        return sb.toString();
    }

    /**
     * 生成16个随机字节(数字+大小写字母)
     *
     * @return 随机字节数组
     */
    public static byte[] generateRandomAlphanumeric() {
        String base = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        byte[] codes = new byte[16];
        Random random = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            // Each byte is the ASCII code of one of the 62 characters, picked uniformly.
            codes[i] = (byte) base.charAt(random.nextInt(base.length()));
        }
        return codes;
    }
}
