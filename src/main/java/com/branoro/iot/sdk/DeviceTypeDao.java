/*
 * Keeps the mapping from device type codes to display names in the device_type_name table. It uses
 * DatabaseManager's shared helper for single-row inserts, a case-insensitive lookup and a full
 * listing. Reads map columns by position, in the order getCreateSql declares them.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeDao extends DbTable<DeviceTypeName> {

    public static boolean insert(DeviceTypeName deviceTypeName) {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("device_type", deviceTypeName.deviceType);
            values.put("device_type_name", deviceTypeName.deviceTypeName);

            // A repeated device_type hits the primary key, so insert returns -1. The method then
            // returns false and the transaction rolls back.
            if (db.insert("device_type_name", null, values) <= 0) {
                return false;
            }

            db.setTransactionSuccessful();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * NOCASE makes the comparison ignore ASCII letter case, so a query for 0xAC finds a row stored
     * as 0xac.
     */
    private static final String queryByTypeSql = String.format("SELECT * FROM '%s' WHERE device_type = ? COLLATE NOCASE", "device_type_name");

    public static DeviceTypeName findByType(String deviceType) {
        DeviceTypeName typeName;
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] strings = {deviceType};
            cursor = db.rawQuery(queryByTypeSql, strings);
            // Returns null both when no row matches and when the query throws.
            if (!cursor.moveToNext()) {
                return null;
            }

            typeName = new DeviceTypeName();
            typeName.deviceType = cursor.getString(0);
            typeName.deviceTypeName = cursor.getString(1);

            return typeName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String queryAllSql = String.format("SELECT * FROM '%s'", "device_type_name");
    /**
     * Returns an empty list for an empty table. If an exception stops the read, it returns the
     * rows collected before the exception.
     */
    public static List<DeviceTypeName> findAll() {
        List<DeviceTypeName> deviceTypes = new ArrayList<>();
        DeviceTypeName deviceType;
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryAllSql, null);
            while (cursor.moveToNext()) {
                deviceType = new DeviceTypeName();
                // Column 0 is device_type and column 1 is device_type_name, matching getCreateSql.
                deviceType.deviceType = cursor.getString(0);
                deviceType.deviceTypeName = cursor.getString(1);
                deviceTypes.add(deviceType);
            }
            return deviceTypes;
        } catch (Exception e) {
            e.printStackTrace();
            return deviceTypes;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected final String getTableName() {
        return "device_type_name";
    }

    @Override
    protected final String getCreateSql() {
        return String.format("CREATE TABLE '%s'(%s)", this.getTableName(), "'device_type' TEXT PRIMARY KEY NOT NULL," +
                "'device_type_name' TEXT NOT NULL");
    }
}
