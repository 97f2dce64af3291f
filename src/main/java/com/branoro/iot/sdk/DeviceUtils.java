package com.branoro.iot.sdk;

import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for deriving device names, keys and MAC ids from serial numbers, ids and SSIDs. Most of
 * them cut fixed positions and throw StringIndexOutOfBoundsException on short input.
 */
public final class DeviceUtils {

    /**
     * build deviceName
     *
     * @param sn         sn
     * @param deviceType deviceType
     * @return deviceName
     */
    public static String buildDeviceName(String sn, String deviceType) {
        if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(deviceType)) {
            throw new IllegalArgumentException("Device sn and type is null!");
        }

        int snLen = sn.length();

        // The sn needs at least 8 characters. Every "0x" in deviceType is removed, not only a
        // prefix. Example: sn "ABCDEFGHIJKL" and type "0xAC" give "midea_AC_EFGH".
        return String.format("%s_%s_%s", "midea", deviceType.replace("0x", ""), sn.substring(snLen - 8, snLen - 4));
    }

    /**
     * build deviceKey
     *
     * @param deviceId deviceId
     * @return deviceKey
     */
    public static String buildDeviceKey(String deviceName, String deviceSn, String deviceId) {
        // A non-empty deviceName always replaces the derived type. With an sn, the sn needs at
        // least 8 characters. Otherwise deviceId must be non-null with at least 8 characters.
        // Example: deviceId "0123456789AB" with no name gives "67" + "89AB" = "6789AB".
        String type;
        String sn;
        if (!TextUtils.isEmpty(deviceSn)) {
            int snLen = deviceSn.length();
            type = deviceSn.substring(4, 6);
            if (!TextUtils.isEmpty(deviceName)) {
                type = deviceName;
            }

            sn = deviceSn.substring(snLen - 8, snLen - 4);
        } else {
            type = deviceId.substring(6, 8);
            if (!TextUtils.isEmpty(deviceName)) {
                type = deviceName;
            }

            sn = deviceId.substring(deviceId.length() - 4, deviceId.length());
        }

        return String.format("%s%s", type, sn);
    }


    /**
     * parse deviceType from ssid
     *
     * @param ssid wifi info
     * @return device type, or null if the ssid does not carry one
     */
    public static String parseTypeFromSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("SSID is null");
        }

        // Any ssid with this prefix is assumed to have at least 8 characters. Example:
        // "midea_ac_1234" gives "0xac".
        if (ssid.startsWith("midea")) {
            return "0x" + ssid.substring(6, 8);

        } else if (ssid.length() >= 8 && "_".equals(String.valueOf(ssid.charAt(ssid.length() - 8)))
                && "_".equals(String.valueOf(ssid.charAt(ssid.length() - 5)))) {
            // type is the two characters right before the second underscore

            return "0x" + ssid.substring(ssid.length() - 7, ssid.length() - 5);

        } else {

            // Callers must handle null, unlike the empty-ssid case, which throws.
            return null;
        }
    }

    /**
     * parser params from url
     *
     * @param url request url
     * @return parames
     */
    public static Map<String, String> parseUrl(String url) {
        // Never returns null. An empty or null url gives an empty map with no "urlPath" key.
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(url)) {
            int paramsIndex = url.indexOf("?");
            if (paramsIndex == -1) {
                map.put("urlPath", url);
            } else {
                String basePath = url.substring(0, paramsIndex);
                map.put("urlPath", basePath);

                String query = url.substring(paramsIndex + 1);

                if (!TextUtils.isEmpty(query)) {
                    String[] params = query.split("&");
                    String[] paramItems;
                    for (String param : params) {
                        paramItems = param.split("=");
                        // parameters with more than one '=' are skipped
                        if (paramItems.length <= 2) {
                            // A later duplicate key overwrites an earlier one. A query key named
                            // "urlPath" replaces the path entry. Both "a" and "a=" map to "".
                            map.put(paramItems[0], paramItems.length == 2 ? paramItems[1] : "");
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * build MacAddress from sn and type
     *
     * @param sn   device sn
     * @param type device type
     * @return mac id
     */
    public static String buildMacId(String sn, String type) {
        StringBuilder builder = new StringBuilder("");

        if (TextUtils.isEmpty(sn)) {
            // An empty sn yields twelve zeros instead of throwing.
            return builder.append("000000000000").toString();
        }

        if (TextUtils.isEmpty(type)) {
            // Falling back to characters 4-5 requires the sn to have at least 6 characters.
            type = sn.substring(4, 6);
        }

        // String.hashCode is fixed by the Java spec, so the same sn gives the same id on every run
        // and device.
        String hash = HexUtils.bytesToHex(HexUtils.intToBytes(sn.hashCode()));
        String typeHex = type.replace("0x", "");

        builder.append(hash).append(typeHex).append("FF");

        return builder.toString();
    }

    /**
     * whether the current thread is the main thread
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Removes one pair of quotes only when both ends have one. Anything else, including null, is
     * returned unchanged.
     */
    public static String stripQuotes(String ssid) {
        if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }
}
