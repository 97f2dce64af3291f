/*
 * Stores AccountInfo profiles in the user table, one row per user_id. insert and update each write
 * all ten profile fields in a transaction on DatabaseManager's writable database. They commit only
 * when a row was affected, and findByUserId reads the fields back by column position. Errors are
 * printed and turned into false or null.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserTable extends DbTable<AccountInfo> {

    private static final String SELECT_BY_USER_ID = String.format("SELECT * FROM '%s' WHERE user_id=?", "user");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "user");

    /**
     * Adds a profile. An existing user_id breaks the primary key and a null userId breaks NOT
     * NULL; insert then returns -1 and this returns false.
     */
    public static boolean insert(AccountInfo userInfo) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", userInfo.userId);
            contentValues.put("user_nick_name", userInfo.nickname);
            contentValues.put("user_signature", userInfo.signature);
            contentValues.put("user_sex", userInfo.sex);
            contentValues.put("user_age", userInfo.age);
            contentValues.put("user_address", userInfo.address);
            contentValues.put("user_telephone", userInfo.phone);
            contentValues.put("user_email", userInfo.email);
            contentValues.put("user_mobile", userInfo.mobile);
            contentValues.put("user_pic_url", userInfo.profilePicUrl);
            // Only a positive row id leads to setTransactionSuccessful; otherwise endTransaction
            // rolls back.
            long s = writableDatabase.insert("user", null, contentValues);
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
     * Rewrites every column of the row matching userInfo.userId, so null fields clear the stored
     * values. Returns false when no row has that id.
     */
    public static boolean update(AccountInfo userInfo) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", userInfo.userId);
            contentValues.put("user_nick_name", userInfo.nickname);
            contentValues.put("user_signature", userInfo.signature);
            contentValues.put("user_sex", userInfo.sex);
            contentValues.put("user_age", userInfo.age);
            contentValues.put("user_address", userInfo.address);
            contentValues.put("user_telephone", userInfo.phone);
            contentValues.put("user_email", userInfo.email);
            contentValues.put("user_mobile", userInfo.mobile);
            contentValues.put("user_pic_url", userInfo.profilePicUrl);
            // The WHERE key equals the user_id value written above, so the row keeps its id.
            long s = writableDatabase.update("user", contentValues, "user_id = ?", new String[]{userInfo.userId});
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
     * Returns the profile, or null when the id is unknown or the query fails.
     */
    public static AccountInfo findByUserId(String userId) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(SELECT_BY_USER_ID, new String[]{userId});
            // moveToFirst returns false on an empty cursor, which is how an unknown id yields null
            // instead of an exception.
            if (!cursor.moveToFirst()) {
                return null;
            }
            AccountInfo userInfo = new AccountInfo();
            // Indices 0 to 9 follow getCreateSql's column order, and every value is read as a
            // string, including sex and age.
            userInfo.userId = cursor.getString(0);
            userInfo.nickname = cursor.getString(1);
            userInfo.signature = cursor.getString(2);
            userInfo.sex = cursor.getString(3);
            userInfo.age = cursor.getString(4);
            userInfo.address = cursor.getString(5);
            userInfo.phone = cursor.getString(6);
            userInfo.email = cursor.getString(7);
            userInfo.mobile = cursor.getString(8);
            userInfo.profilePicUrl = cursor.getString(9);
            return userInfo;
        } catch (Exception e) {
            // Any exception while reading falls through to the final return null after the cursor
            // is closed.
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
        return "user";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "user";
        StringBuilder sb = new StringBuilder();
        // Only user_id is required; every profile column is nullable TEXT, so partial profiles can
        // be stored.
        sb.append("'user_id' " + "TEXT" + " PRIMARY KEY NOT NULL,");
        sb.append("'user_nick_name' " + "TEXT" + ",");
        sb.append("'user_signature' " + "TEXT" + ",");
        sb.append("'user_sex' " + "TEXT" + ",");
        sb.append("'user_age' " + "TEXT" + ",");
        sb.append("'user_address' " + "TEXT" + ",");
        sb.append("'user_telephone' " + "TEXT" + ",");
        sb.append("'user_email' " + "TEXT" + ",");
        sb.append("'user_mobile' " + "TEXT" + ",");
        sb.append("'user_pic_url' " + "TEXT");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
