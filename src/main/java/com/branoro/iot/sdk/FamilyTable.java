/*
 * Stores Family records in the family table, one row per familyId. insert, update and delete each
 * run one statement in a transaction on the writable database from DatabaseManager's helper. They
 * commit only when a row was affected, and findById reads one row back by column position.
 * Failures are printed and reported as false or null.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FamilyTable extends DbTable<Family> {

    /**
     * The ? is bound from the argument array in findById, not formatted into the SQL text.
     */
    private static final String SELECT_BY_FAMILY_ID = String.format("SELECT * FROM '%s' WHERE family_id = ?", "family");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "family");

    /**
     * Writes all eight fields. A null familyId, familyNumber or familyName violates NOT NULL, and
     * an existing familyId violates the primary key; in either case insert returns -1 and this
     * returns false.
     */
    public static boolean insert(Family family) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("family_id", family.familyId);
            contentValues.put("family_number", family.familyNumber);
            contentValues.put("family_name", family.familyName);
            contentValues.put("family_description", family.familyDescription);
            contentValues.put("family_address", family.familyAddress);
            contentValues.put("family_coordinate", family.familyCoordinate);
            contentValues.put("family_create_time", family.familyCreateTime);
            contentValues.put("family_bg", family.familyBg);
            long s = writableDatabase.insert("family", null, contentValues);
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
     * Overwrites every column of the row whose family_id equals family.familyId, and the family_id
     * written is that same key. Null optional fields clear their columns. A null familyNumber or
     * familyName fails NOT NULL and ends in the catch, returning false, as does an id with no row.
     */
    public static boolean update(Family family) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("family_id", family.familyId);
            contentValues.put("family_number", family.familyNumber);
            contentValues.put("family_name", family.familyName);
            contentValues.put("family_description", family.familyDescription);
            contentValues.put("family_address", family.familyAddress);
            contentValues.put("family_coordinate", family.familyCoordinate);
            contentValues.put("family_create_time", family.familyCreateTime);
            contentValues.put("family_bg", family.familyBg);
            long s = writableDatabase.update("family", contentValues, "family_id=?", new String[]{family.familyId});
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
     * Uses only familyId from the argument and returns false when no row has it.
     */
    public static boolean delete(Family family) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("family", "family_id=?", new String[]{family.familyId});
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
     * Returns the family with that id, or null when none exists or the query fails. moveToFirst is
     * false on an empty cursor, which gives the null.
     */
    public static Family findById(String familyId) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(SELECT_BY_FAMILY_ID, new String[]{familyId});
            if (!cursor.moveToFirst()) {
                return null;
            }
            Family family = new Family();
            // Indices 0 to 7 follow the column order in getCreateSql; reordering columns there
            // would put values in the wrong fields.
            family.familyId = cursor.getString(0);
            family.familyNumber = cursor.getString(1);
            family.familyName = cursor.getString(2);
            family.familyDescription = cursor.getString(3);
            family.familyAddress = cursor.getString(4);
            family.familyCoordinate = cursor.getString(5);
            family.familyCreateTime = cursor.getString(6);
            family.familyBg = cursor.getString(7);
            return family;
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
        return "family";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "family";
        StringBuilder sb = new StringBuilder();
        // family_id is the primary key, and family_number and family_name are required; the
        // remaining five columns accept null.
        sb.append("'family_id' " + "TEXT" + " PRIMARY KEY NOT NULL,");
        sb.append("'family_number' " + "TEXT" + " NOT NULL,");
        sb.append("'family_name' " + "TEXT" + " NOT NULL,");
        sb.append("'family_description' " + "TEXT" + ",");
        sb.append("'family_address' " + "TEXT" + ",");
        sb.append("'family_coordinate' " + "TEXT" +  ",");
        sb.append("'family_create_time' " + "TEXT" + ",");
        sb.append("'family_bg' " + "TEXT");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
