/*
 * Static byte-array helpers for hex conversion, comparison and XOR; no state is kept between
 * calls.
 */
package com.branoro.iot.sdk;

import android.annotation.SuppressLint;

public final class ByteUtils {
    /**
     * Compares only the first val.length bytes, so an empty val, or a longer temp that starts with
     * val's bytes, counts as equal.
     */
    public static boolean equalBytes(byte[] val, byte[] temp) {
        boolean bEqual = true;
        for (int i = 0; i < val.length; i++) {
            if (val[i] != temp[i]) {
                bEqual = false;
                break;
            }
        }
        return bEqual;
    }

    /**
     * Gives two lowercase hex digits per byte, so {0x0A, 0xFF} becomes "0aff"; null or empty input
     * gives null.
     */
    public static String toHex(byte[] buffer) {
        if (buffer == null || buffer.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        int i = 0;
        while (i < buffer.length) {
            String str = Integer.toHexString(buffer[i] & 255);
            if (str.length() < 2) {
                sb.append(0);
            }
            sb.append(str);
            i++;
        }
        return sb.toString();
    }

    /**
     * Reads characters in pairs, ignoring case: "1a2B" gives {0x1A, 0x2B}, and with an odd length
     * the last character is ignored.
     */
    @SuppressLint({"DefaultLocale"})
    public static byte[] fromHex(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            d[i] = (byte) (("0123456789ABCDEF".indexOf(hexChars[i * 2]) << 4) | "0123456789ABCDEF".indexOf(hexChars[(i * 2) + 1]));
        }
        return d;
    }

    /**
     * The result has buffer1's length, and each byte is XORed with the byte at the same index in
     * buffer2.
     */
    public static byte[] xorBytes(byte[] buffer1, byte[] buffer2) {
        if (buffer1 == null || buffer2 == null) {
            return null;
        }
        byte[] xorBuffer = new byte[buffer1.length];
        for (int i = 0; i < buffer1.length; i++) {
            xorBuffer[i] = (byte) (buffer1[i] ^ buffer2[i]);
        }
        return xorBuffer;
    }
}
