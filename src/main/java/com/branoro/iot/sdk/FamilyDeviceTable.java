/*
 * Keeps family-device links in the family_device table, where each row ties one device serial to
 * one family. Every write opens the writable database from DatabaseManager's helper and runs one
 * statement inside a transaction. It marks the transaction successful only when the statement
 * affected a row, so false means nothing was committed. Reads map cursor columns by position in
 * getCreateSql's order and always close the cursor. Exceptions are printed and turned into false,
 * an empty list or null rather than thrown.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FamilyDeviceTable extends DbTable<FamilyDevice> {

    /**
     * The ? placeholders are bound from the selectionArgs passed to rawQuery, so ids are never
     * spliced into the SQL text.
     */
    private static final String SELECT_BY_FAMILY_ID = String.format("SELECT * FROM '%s' WHERE family_id = ?",
            "family_device");
    private static final String SELECT_BY_DEVICE_SN = String.format("SELECT * FROM '%s' WHERE device_sn = ?",
            "family_device");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "family_device");

    /**
     * Inserts one link. Because device_sn is UNIQUE, a serial already linked to any family makes
     * insert return -1 and this return false, so moving a device needs update instead.
     */
    public static boolean insert(FamilyDevice familyDevice) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("family_id", familyDevice.familyId);
            contentValues.put("device_sn", familyDevice.deviceSN);
            // Stored as text so the readers can recover it with Boolean.parseBoolean, which yields
            // true only for "true" (ignoring case).
            contentValues.put("is_activated", familyDevice.isActivated ? "true" : "false");
            long s = writableDatabase.insert("family_device", null, contentValues);
            if (s <= 0) {
                return false;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Finds the row by device_sn and rewrites its family_id and activation flag, which moves a
     * device to another family. A serial with no row matches nothing, update returns 0, and the
     * method returns false with the transaction rolled back.
     */
    public static boolean update(FamilyDevice familyDevice) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("family_id", familyDevice.familyId);
            contentValues.put("is_activated", familyDevice.isActivated ? "true" : "false");
            long s = writableDatabase.update("family_device", contentValues, "device_sn = ?", new String[]{familyDevice.deviceSN});
            if (s <= 0) {
                return false;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Removes the link for the object's deviceSN only; its familyId and flag are ignored. Returns
     * false when no row had that serial.
     */
    public static boolean delete(FamilyDevice familyDevice) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("family_device", "device_sn = ?", new String[]{familyDevice.deviceSN});
            if (s <= 0) {
                return false;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Does the same removal as delete but takes the serial directly.
     */
    public static boolean deleteByDeviceSn(String deviceSn) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("family_device", "device_sn = ? ", new String[]{deviceSn});
            if (s <= 0) {
                return false;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Removes every device linked to the family. With no such rows, delete returns 0, so the
     * result is false even though no link remains.
     */
    public static boolean deleteByFamilyId(String familyId) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("family_device", "family_id = ? ", new String[]{familyId});
            if (s <= 0) {
                return false;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Deletes all rows. On an already empty table the count is 0, so this returns false and
     * commits nothing.
     */
    @Override
    public final boolean clear() {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("family_device", null, null);
            if (s <= 0) {
                return false;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Returns every link, or an empty list when the table is empty. An exception during iteration
     * leaves the rows read so far in the returned list.
     */
    public static List<FamilyDevice> findAll() {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        List<FamilyDevice> familyDevices = new ArrayList<FamilyDevice>();
        try {
            cursor = readableDatabase.rawQuery(SELECT_ALL, null);
            while (cursor.moveToNext()) {
                FamilyDevice familyDevice = new FamilyDevice();
                // Indices 0, 1 and 2 follow getCreateSql's column order: family_id, device_sn,
                // is_activated. Reordering columns there would shift these values into the wrong
                // fields.
                familyDevice.familyId = cursor.getString(0);
                familyDevice.deviceSN = cursor.getString(1);
                familyDevice.isActivated = Boolean.parseBoolean(cursor.getString(2));
                familyDevices.add(familyDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return familyDevices;
    }

    /**
     * Returns all devices of one family; the list is empty when none match or the query fails.
     */
    public static List<FamilyDevice> findByFamilyId(String familyId) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        List<FamilyDevice> familyDevices = new ArrayList<FamilyDevice>();
        try {
            cursor = readableDatabase.rawQuery(SELECT_BY_FAMILY_ID, new String[]{familyId});
            while (cursor.moveToNext()) {
                FamilyDevice familyDevice = new FamilyDevice();
                familyDevice.familyId = cursor.getString(0);
                familyDevice.deviceSN = cursor.getString(1);
                familyDevice.isActivated = Boolean.parseBoolean(cursor.getString(2));
                familyDevices.add(familyDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return familyDevices;
    }

    /**
     * Returns the link for one serial, or null. device_sn is UNIQUE, so at most one row can match
     * and only the first is read.
     */
    public static FamilyDevice findByDeviceSn(String deviceSn) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(SELECT_BY_DEVICE_SN, new String[]{deviceSn});
            if (!cursor.moveToNext()) {
                return null;
            }
            FamilyDevice familyDevice = new FamilyDevice();
            familyDevice.familyId = cursor.getString(0);
            familyDevice.deviceSN = cursor.getString(1);
            familyDevice.isActivated = Boolean.parseBoolean(cursor.getString(2));
            return familyDevice;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    protected final String getTableName() {
        return "family_device";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "family_device";
        StringBuilder sb = new StringBuilder();
        // family_id is declared INTEGER, which gives it SQLite integer affinity, while the readers
        // take it back with getString.
        sb.append("'family_id' " + "INTEGER" + " NOT NULL,");
        // UNIQUE on device_sn alone means a device belongs to at most one family; it already
        // implies the composite UNIQUE below.
        sb.append("'device_sn' " + "TEXT" + " NOT NULL UNIQUE" + ",");
        sb.append("'is_activated' " + "BOOLEAN" + " NOT NULL" + ",");
        sb.append("UNIQUE ('family_id','device_sn')");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
