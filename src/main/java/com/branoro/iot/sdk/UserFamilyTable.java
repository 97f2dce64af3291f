/*
 * Maps users to families in the user_family table. Each row holds the user's role, whether this is
 * the user's default family, and the user's own name for it. Writes run one statement in a
 * transaction on DatabaseManager's writable database and commit only when a row changed. Reads map
 * columns by position in the order user_id, family_id, role_id, is_default_family,
 * family_nickname. Errors are printed and reported as false, an empty list or null.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserFamilyTable extends DbTable<UserFamily> {

    private static final String SELECT_BY_USER_ID = String.format("SELECT * FROM '%s' WHERE user_id = ?", "user_family");
    private static final String SELECT_BY_FAMILY_AND_USER = String.format("SELECT * FROM '%s' WHERE family_id = ? AND user_id = ? ",
            "user_family");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "user_family");

    /**
     * Inserts a membership. The UNIQUE pair lets a user join a given family once; a second insert
     * for the same pair returns -1, so this returns false.
     */
    public static boolean insert(UserFamily userFamily) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", userFamily.userId);
            contentValues.put("family_id", userFamily.familyId);
            contentValues.put("role_id", userFamily.roleId);
            // Stored as "true" or "false" text and read back with Boolean.parseBoolean. Nothing
            // here clears the flag on a user's other families, so several rows may carry true.
            contentValues.put("is_default_family", userFamily.isDefaultFamily ? "true" : "false");
            // familyRemark is stored in the family_nickname column.
            contentValues.put("family_nickname", userFamily.familyRemark);
            long s = writableDatabase.insert("user_family", null, contentValues);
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
     * Keeps user_id and family_id as the key and rewrites the role, default flag and nickname. A
     * pair with no row returns false.
     */
    public static boolean update(UserFamily userFamily) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("role_id", userFamily.roleId);
            contentValues.put("is_default_family", userFamily.isDefaultFamily ? "true" : "false");
            contentValues.put("family_nickname", userFamily.familyRemark);
            long s = writableDatabase.update("user_family", contentValues, "user_id = ? AND family_id = ?",
                    new String[]{userFamily.userId, userFamily.familyId});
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
     * Removes the membership identified by the object's userId and familyId; its other fields are
     * ignored.
     */
    public static boolean delete(UserFamily userFamily) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("user_family", "user_id = ? AND family_id = ?",
                    new String[]{userFamily.userId, userFamily.familyId});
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
     * Does the same removal as delete with the ids passed directly. The parameters take family
     * first, and the argument array follows the selection's family-then-user order.
     */
    public static boolean deleteByFamilyAndUser(String familyId, String userId) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            long s = writableDatabase.delete("user_family", "family_id = ? AND user_id = ?",
                    new String[]{familyId, userId});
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
     * Returns all memberships of one user, or an empty list when none match. An exception mid-read
     * keeps the rows read so far.
     */
    public static List<UserFamily> findByUserId(String userId) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        List<UserFamily> userFamilies = new ArrayList<UserFamily>();
        try {
            cursor = readableDatabase.rawQuery(SELECT_BY_USER_ID, new String[]{userId});
            while (cursor.moveToNext()) {
                UserFamily userFamily = new UserFamily();
                // Indices 0 to 4 follow getCreateSql's column order.
                userFamily.userId = cursor.getString(0);
                userFamily.familyId = cursor.getString(1);
                userFamily.roleId = cursor.getString(2);
                userFamily.isDefaultFamily = Boolean.parseBoolean(cursor.getString(3));
                userFamily.familyRemark = cursor.getString(4);
                userFamilies.add(userFamily);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userFamilies;
    }

    /**
     * Returns the single membership for the pair, or null; the UNIQUE pair allows at most one
     * match. The argument array is in family, user order to match the query's placeholders.
     */
    public static UserFamily findByFamilyAndUser(String familyId, String userId) {
        SQLiteDatabase readableDatabase = DatabaseManager.getInstance().helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery(SELECT_BY_FAMILY_AND_USER, new String[]{familyId, userId});
            if (!cursor.moveToNext()) {
                return null;
            }
            UserFamily userFamily = new UserFamily();
            userFamily.userId = cursor.getString(0);
            userFamily.familyId = cursor.getString(1);
            userFamily.roleId = cursor.getString(2);
            userFamily.isDefaultFamily = Boolean.parseBoolean(cursor.getString(3));
            userFamily.familyRemark = cursor.getString(4);
            return userFamily;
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
        return "user_family";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "user_family";
        StringBuilder sb = new StringBuilder();
        sb.append("'user_id' " + "TEXT" + " NOT NULL,");
        sb.append("'family_id' " + "TEXT" + " NOT NULL" + ",");
        // role_id may be null here, unlike in user_device. is_default_family is required, and
        // insert always supplies it.
        sb.append("'role_id' " + "TEXT" + ",");
        sb.append("'is_default_family' " + "BOOLEAN" + " NOT NULL" + ",");
        sb.append("'family_nickname' " + "TEXT" + ",");
        // Composite key that rejects a second row for the same user and family.
        sb.append("UNIQUE ('user_id','family_id')");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
