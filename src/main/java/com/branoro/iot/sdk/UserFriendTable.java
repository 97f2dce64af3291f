/*
 * Declares only the user_friend table's name and schema for DbTable: one row per user and friend
 * pair, with an optional note name.
 */
package com.branoro.iot.sdk;

public class UserFriendTable extends DbTable<Object> {

    private static final String SELECT_BY_USER_ID = String.format("SELECT * FROM '%s' WHERE user_id=?", "user_friend");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "user_friend");

    @Override
    protected final String getTableName() {
        return "user_friend";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "user_friend";
        StringBuilder sb = new StringBuilder();
        sb.append("'user_id' " + "TEXT" + " NOT NULL,");
        sb.append("'friend_id' " + "TEXT" + " NOT NULL" + ",");
        sb.append("'friend_note_name' " + "TEXT" + ",");
        // The pair is unique, so a user can list the same friend only once.
        sb.append("UNIQUE ('user_id','friend_id')");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
