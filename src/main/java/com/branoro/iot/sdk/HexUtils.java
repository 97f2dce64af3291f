package com.branoro.iot.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Hex, byte-order and small format helpers. Multi-byte numbers are little-endian, low byte first.
 * Device ids are decimal numbers carried as 6 little-endian bytes.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /** Lowercase, two digits per byte; null for null or empty input. */
    public static String toHex(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static String bytesToHexString(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static String toHexString(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        return ByteUtils.fromHex(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return ByteUtils.fromHex(hex);
    }

    /** Parses hex bytes written between separators, e.g. "5a,5a,01" with ",". */
    public static byte[] hexStringToBytes(String text, String separator) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] parts = text.split(java.util.regex.Pattern.quote(separator));
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i].trim(), 16);
        }
        return out;
    }

    /** Two uppercase digits, e.g. (byte) 0xAC gives "AC". */
    public static String toHexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String byteToHex(byte b) {
        return toHexString(b);
    }

    public static String toHexString(int[] values) {
        return intsToHex(values);
    }

    public static String intsToHex(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int v : values) {
            sb.append(String.format("%02x", v & 0xFF));
        }
        return sb.toString();
    }

    /** "aa:bb:cc:dd:ee:ff". */
    public static String formatMac(byte[] mac) {
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", mac[i] & 0xFF));
        }
        return sb.toString();
    }

    /** "aa:bb:cc:dd:ee:ff" or "aabbccddeeff" to 6 bytes. */
    public static byte[] macStringToBytes(String mac) {
        return ByteUtils.fromHex(mac.replace(":", "").replace("-", ""));
    }

    /** The 12 hex digits of a 6-byte id read from a device, as the decimal id string. */
    public static String formatDeviceId(String hexId) {
        return hexIdToDecimal(hexId);
    }

    /** Hex of little-endian id bytes to the decimal id string that {@link #parseId} reads. */
    public static String hexIdToDecimal(String hex) {
        byte[] bytes = ByteUtils.fromHex(hex);
        if (bytes == null) {
            return hex;
        }
        long value = 0;
        for (int i = Math.min(bytes.length, 8) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return Long.toString(value);
    }

    /** The decimal device id as a number; 0 when it is not a number. */
    public static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** The low 6 bytes of an id, little-endian. */
    public static byte[] toBytes(long id) {
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) (id >>> (8 * i));
        }
        return out;
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static short bytesToShort(byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
    }

    public static short readShort(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** Each byte as a decimal number, joined by dots: {1, 2, 3} gives "1.2.3". */
    public static String bytesToVersionString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(bytes[i] & 0xFF);
        }
        return sb.toString();
    }

    /** The hex of the text's UTF-8 bytes. */
    public static String stringToHexString(String text) {
        return ByteUtils.toHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Encodes packet bytes as text for the cloud's transparent order. */
    public static String toEncodedString(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    public static byte[] fromEncodedString(String text) {
        return ByteUtils.fromHex(text);
    }

    /** The type byte as two uppercase hex digits. */
    public static String convert(byte b) {
        return toHexString(b);
    }

    /** The unsigned value of a short. */
    public static int convert(short s) {
        return s & 0xFFFF;
    }

    public static String convert(int value) {
        return String.valueOf(value);
    }

    /** GZIP of the UTF-8 text, as Base64. */
    public static String compress(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            gzip.close();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /** The object as a map; nested objects become maps and arrays lists. */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        return jsonToMap(json);
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** key=value pairs in the map's order, joined by the separator. */
    public static String join(Map<String, Object> map, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
