/*
 * Writes Account credentials to the account table through insert. getTableName and getCreateSql
 * give DbTable the table name and its schema.
 */
package com.branoro.iot.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class AccountTable extends DbTable<Account> {

    private static final String SELECT_BY_USER_ID = String.format("SELECT * FROM '%s' WHERE user_id=?", "account");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "account");

    /**
     * Inserts one row inside a transaction and reports success as a boolean. A duplicate user_id
     * breaks the PRIMARY KEY, so insert returns -1 and this method returns false.
     */
    public static boolean insert(Account account) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().helper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", account.userId);
            contentValues.put("user_account", account.userAccount);
            contentValues.put("user_password", account.userPassword);
            long s = writableDatabase.insert("account", null, contentValues);
            // Only a positive row id counts as success. Returning here skips
            // setTransactionSuccessful, so endTransaction in the finally block rolls the
            // transaction back.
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

    @Override
    protected final String getTableName() {
        return "account";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "account";
        StringBuilder sb = new StringBuilder();
        // user_id is the primary key, so each user id has at most one stored credential.
        sb.append("'user_id' " + "TEXT" + " PRIMARY KEY NOT NULL,");
        sb.append("'user_account'" + ",");
        sb.append("'user_password' " + "TEXT" + " NOT NULL");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
