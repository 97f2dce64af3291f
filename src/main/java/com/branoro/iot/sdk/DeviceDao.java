/*
 * Stores Device records in the device table through static methods that all open DatabaseManager's
 * shared helper, so init must have run first. Each write wraps one statement in a transaction that
 * is marked successful only when the statement touched a row; otherwise endTransaction rolls it
 * back and the method returns false. Reads run a parameterized SELECT * and map columns by
 * position, which depends on the column order written in getCreateSql. The booleans are written as
 * the strings true and false and read back with Boolean.parseBoolean.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DeviceDao extends DbTable<Device> {

    public static boolean insert(Device device) {
        // The helper is read before the try, so calling this without init is not turned into a
        // false return.
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("device_sn", device.deviceSN);
            values.put("device_id", device.deviceID);
            values.put("device_name", device.deviceName);
            values.put("device_ssid", device.deviceSSID);
            values.put("device_type", device.deviceType);
            values.put("device_subtype", device.deviceSubtype);
            values.put("device_protocol_version", device.deviceProtocolVersion);
            // The online flags are stored as text rather than integers, and findBySn and findById
            // rely on parseBoolean to read them back.
            values.put("is_lan_online", device.isLanOnline ? "true": "false");
            values.put("is_wan_online", device.isWanOnline ? "true": "false");
            values.put("device_description", device.deviceDescription);

            // insert returns -1 when a constraint fails. Examples are a repeated device_sn (the
            // primary key), a repeated device_id (unique), or a null device_name or device_type
            // (NOT NULL).
            if (db.insert("device", null, values) <= 0) {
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

    public static boolean update(Device device) {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("device_sn", device.deviceSN);
            values.put("device_id", device.deviceID);
            values.put("device_name", device.deviceName);
            values.put("device_ssid", device.deviceSSID);
            values.put("device_type", device.deviceType);
            values.put("device_subtype", device.deviceSubtype);
            values.put("device_protocol_version", device.deviceProtocolVersion);
            values.put("is_lan_online", device.isLanOnline ? "true" : "false");
            values.put("is_wan_online", device.isWanOnline ? "true" : "false");
            values.put("device_description", device.deviceDescription);

            // Rows are matched on the serial carried by the object itself, so an update cannot
            // change a device's serial. device_id may change, but it must stay unique.
            String[] strings = {device.deviceSN};

            // When zero rows match, as with an unknown serial, the method returns false and
            // commits nothing.
            if (db.update("device", values, "device_sn=?", strings) <= 0) {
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

    @Override
    public final boolean clear() {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (db.delete("device", null, null) <= 0) {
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

    public static boolean deleteBySn(String deviceSn) {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            String[] strings = {deviceSn};

            // Deleting a serial that is not stored affects no rows and returns false.
            if (db.delete("device", "device_sn=?", strings) <= 0) {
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
     * The table name is formatted in once, when the class loads. The serial is bound as a query
     * parameter, not pasted into the SQL.
     */
    private static final String querySnSql = String.format("SELECT * FROM '%s' WHERE device_sn = ?", "device");

    public static Device findBySn(String deviceSn){
        Device device;
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] strings = {deviceSn};
            cursor = db.rawQuery(querySnSql, strings);
            // device_sn is the primary key, so at most one row can match; only the first row is
            // read.
            if (!cursor.moveToNext()) {
                return null;
            }

            device = new Device();
            // Indexes 0 to 9 follow the column order in getCreateSql. Adding or reordering columns
            // there must be mirrored here and in findById.
            device.deviceSN = cursor.getString(0);
            device.deviceID = cursor.getString(1);
            device.deviceName = cursor.getString(2);
            device.deviceSSID = cursor.getString(3);
            device.setDeviceType(cursor.getString(4));
            device.deviceSubtype = cursor.getString(5);
            device.deviceProtocolVersion = cursor.getString(6);
            // Anything other than the text true, ignoring case, reads back as false, and that
            // includes NULL.
            device.isLanOnline = Boolean.parseBoolean(cursor.getString(7));
            device.isWanOnline = Boolean.parseBoolean(cursor.getString(8));
            device.deviceDescription = cursor.getString(9);

            return device;
        } catch (Exception e) {
            // Any read error is logged and reported as null, which is the same result as a device
            // that is not stored.
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String queryAllSql = String.format("SELECT * FROM '%s'", "device");

    private static final String queryIdSql = String.format("SELECT * FROM '%s' WHERE device_id = ?", "device");
    public static Device findById(String deviceId){
        Device device;
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] strings = {deviceId};
            cursor = db.rawQuery(queryIdSql, strings);
            // device_id is UNIQUE, so at most one row can match here as well.
            if (!cursor.moveToNext()) {
                return null;
            }

            device = new Device();
            device.deviceSN = cursor.getString(0);
            device.deviceID = cursor.getString(1);
            device.deviceName = cursor.getString(2);
            device.deviceSSID = cursor.getString(3);
            device.setDeviceType(cursor.getString(4));
            device.deviceSubtype = cursor.getString(5);
            device.deviceProtocolVersion = cursor.getString(6);
            device.isLanOnline = Boolean.parseBoolean(cursor.getString(7));
            device.isWanOnline = Boolean.parseBoolean(cursor.getString(8));
            device.deviceDescription = cursor.getString(9);

            return device;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected final String getTableName() {
        return "device";
    }

    @Override
    protected final String getCreateSql() {
        // device_sn is the primary key and device_id is unique. The BOOLEAN columns hold the text
        // true or false written by insert and update.
        return String.format("CREATE TABLE '%s'(%s)", this.getTableName(), "'device_sn' TEXT PRIMARY KEY NOT NULL," +
                "'device_id' TEXT NOT NULL UNIQUE," +
                "'device_name' TEXT NOT NULL," +
                "'device_ssid' TEXT ," +
                "'device_type' TEXT NOT NULL," +
                "'device_subtype' TEXT ," +
                "'device_protocol_version' TEXT ," +
                "'is_lan_online' BOOLEAN NOT NULL," +
                "'is_wan_online' BOOLEAN NOT NULL," +
                "'device_description' TEXT");
    }
}
