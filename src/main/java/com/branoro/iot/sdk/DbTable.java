/*
 * Serves as the base for each table class. Subclasses supply a table name and a CREATE statement;
 * recreateTable uses both to rebuild the table, and clear empties it through DatabaseManager's
 * shared helper.
 */
package com.branoro.iot.sdk;

import android.database.sqlite.SQLiteDatabase;

public abstract class DbTable<Entity> {

    protected DbTable() {
    }

    protected abstract String getTableName();

    protected abstract String getCreateSql();

    /**
     * Deleting zero rows counts as failure, so clearing a table that is already empty returns
     * false. The transaction commits only when at least one row was removed.
     */
    public boolean clear() {
        SQLiteDatabase db = DatabaseManager.getInstance().helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (db.delete(getTableName(), null, null) <= 0) {
                return false;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    protected final void recreateTable(SQLiteDatabase db) {
        db.execSQL(String.format("DROP TABLE IF EXISTS '%s'", getTableName()));
        db.execSQL(getCreateSql());
    }
}
