/*
 * Declares only the user_device table's name and schema for DbTable, with no typed row class and
 * no read or write methods.
 */
package com.branoro.iot.sdk;

public class UserDeviceTable extends DbTable<Object> {

    private static final String SELECT_BY_USER_ID = String.format("SELECT * FROM '%s' WHERE user_id = ?", "user_device");
    private static final String SELECT_BY_DEVICE_AND_USER = String.format("SELECT * FROM '%s' WHERE device_sn = ? AND user_id = ?", "user_device");
    private static final String SELECT_ALL = String.format("SELECT * FROM '%s'", "user_device");

    @Override
    protected final String getTableName() {
        return "user_device";
    }

    @Override
    protected final String getCreateSql() {
        String tableName = "user_device";
        StringBuilder sb = new StringBuilder();
        // The UNIQUE clause allows one row per user and device pair. role_id and is_bind are
        // required; device_name is optional.
        sb.append("'user_id' " + "TEXT" + " NOT NULL,");
        sb.append("'device_sn' " + "TEXT" + " NOT NULL" + ",");
        sb.append("'role_id' " + "TEXT" + " NOT NULL" + ",");
        sb.append("'device_name' " + "TEXT" + ",");
        sb.append("'is_bind' " + "BOOLEAN" + " NOT NULL" + ",");
        sb.append("UNIQUE ('user_id','device_sn')");
        return String.format("CREATE TABLE '%s'(%s)", tableName, sb.toString());
    }
}
