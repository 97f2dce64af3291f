/*
 * Wraps one device's state as reported up to the app: an ID and serial number fixed at
 * construction, plus a table of named state values. updateWithMap merges incoming values into that
 * table. The typed getDeviceState overloads read one entry back as the caller's type. getStateMap
 * flattens everything into plain strings, and writeObject/readObject move the table through Java
 * serialization. The table is never replaced after construction except in readObject, so every
 * reader sees the entries accumulated by all earlier updateWithMap calls.
 */
package com.branoro.iot.sdk.openapi.common;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 该类用于封装设备回调到APP层的状态量
 */
public final class MSmartDeviceState implements Serializable {

    /**
     * Keyed by state name. updateWithMap stores every value as its toString() text, so the typed
     * getters below convert from strings. ContentValues is not Serializable, so writeObject and
     * readObject carry its entries as a HashMap.
     */
    private final String deviceID;
    private final String deviceSN;
    /**
     * Transient because ContentValues cannot be written by default serialization, so after
     * deserialization this is null until readObject assigns a new table.
     */
    private transient ContentValues deviceStatus;

    public MSmartDeviceState(String deviceID, String deviceSN) {
        this.deviceID = deviceID;
        this.deviceSN = deviceSN;
        this.deviceStatus = new ContentValues();
    }

    public final String getDeviceID() {
        return deviceID;
    }

    /**
     * Each overload follows the same path: an empty or null key, an absent key, or a stored null
     * all return defValue. The only difference is the ContentValues converter used to turn the
     * stored text into the requested type.
     */
    public final String getDeviceState(String key, String defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                String state = deviceStatus.getAsString(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    /**
     * ContentValues parses stored text here and yields null when parsing fails, so the stored text
     * "42" returns 42, while "abc" or "4.5" falls back to defValue.
     */
    public final int getDeviceState(String key, int defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Integer state = deviceStatus.getAsInteger(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    public final long getDeviceState(String key, long defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Long state = deviceStatus.getAsLong(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    public final short getDeviceState(String key, short defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Short state = deviceStatus.getAsShort(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    public final byte getDeviceState(String key, byte defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Byte state = deviceStatus.getAsByte(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    public final double getDeviceState(String key, double defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Double state = deviceStatus.getAsDouble(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    public final float getDeviceState(String key, float defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Float state = deviceStatus.getAsFloat(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    public final byte[] getDeviceState(String key, byte[] defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                byte[] state = deviceStatus.getAsByteArray(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    /**
     * Stored entries are strings, so the result depends on how ContentValues turns text into a
     * Boolean; text it does not accept as true does not reach defValue, because the converter
     * still returns a non-null value.
     */
    public final boolean getDeviceState(String key, boolean defValue) {
        if (!TextUtils.isEmpty(key)) {
            if (deviceStatus.containsKey(key)) {
                Boolean state = deviceStatus.getAsBoolean(key);
                return state != null ? state : defValue;
            }
        }
        return defValue;
    }

    /**
     * Merges rather than replaces: an existing key is overwritten and other keys are left alone. A
     * null value is skipped, so it never clears an entry already present. For example, Integer 3
     * is stored as "3" and Boolean true as "true".
     */
    public final void updateWithMap(Map<String, Object> deviceState) {
        Set<String> keys = deviceState.keySet();
        for (String key : keys) {
            Object value = deviceState.get(key);
            if (value != null) {
                deviceStatus.put(key, value.toString());
            }
        }
    }

    /**
     * Writes deviceID and deviceSN through default serialization, then the state entries as a
     * HashMap, since ContentValues itself is not Serializable; readObject must read the two parts
     * in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (String key : deviceStatus.keySet()) {
            values.put(key, deviceStatus.get(key));
        }
        out.writeObject(values);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The table must be recreated before updateWithMap runs, because the transient field
        // arrives as null and the merge would otherwise fail on it.
        in.defaultReadObject();
        deviceStatus = new ContentValues();
        // The entries pass through updateWithMap again, so they come back as their toString()
        // text, exactly as they were stored.
        updateWithMap((Map<String, Object>) in.readObject());
    }

    public final boolean containState(String key) {
        return deviceStatus.containsKey(key);
    }

    public final Set<String> getDeviceStateKeySet() {
        return deviceStatus.keySet();
    }

    /**
     * The two identity entries are added first, so a state key literally named "device_id" or
     * "device_sn" overwrites them in the returned map. These names differ from the
     * "deviceID"/"deviceSN" texts in MSmartKeyDefine. The result is a new map, so changing it does
     * not touch this object.
     */
    public final Map<String, String> getStateMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("device_id", deviceID);
        map.put("device_sn", deviceSN);
        Set<String> keys = deviceStatus.keySet();
        for (String key : keys) {
            String value = deviceStatus.getAsString(key);
            map.put(key, value);
        }
        return map;
    }

}
