/*
 * Holds the process-wide SQLite setup for the SDK. A lazily created singleton registers one
 * instance of each table class in a map keyed by class name, then opens a DatabaseHelper whose
 * lifecycle callbacks walk that map to create or rebuild every registered table. init must run
 * once before any table access, because until then the getters return null and the table classes
 * find helper unset. Registration has to happen before the helper is built, since opening the
 * database can trigger onCreate, which only sees tables already in the map.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Map;

public final class DatabaseManager {
    /**
     * Null until init completes. It is volatile so the unsynchronized getters, called from other
     * threads, see the assignment made inside synchronized init.
     */
    volatile SQLiteOpenHelper helper;
    /**
     * Keyed by fully qualified class name. Being a Hashtable, each individual get or put call is
     * synchronized.
     */
    final Map<String, DbTable> daoMap = new Hashtable<>();
    private static DatabaseManager instance;

    /**
     * Synchronized so that two concurrent first callers cannot each create a manager.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }

        return instance;
    }

    private DatabaseManager() {
    }

    /**
     * Only the first call does any work. Later calls, even with a different dbName or context,
     * keep the database opened the first time.
     */
    public final synchronized void init(Context context, String dbName) {
        if (helper == null) {
            // new tables
            DeviceDao deviceDao = new DeviceDao();

            DeviceTypeDao deviceTypeDao = new DeviceTypeDao();

            AccountTable accountTable = new AccountTable();

            UserTable userTable = new UserTable();

            UserDeviceTable userDeviceTable = new UserDeviceTable();

            UserFriendTable userFriendTable = new UserFriendTable();

            UserFamilyTable userFamilyTable = new UserFamilyTable();

            FamilyTable familyTable = new FamilyTable();

            FamilyDeviceTable familyDeviceTable = new FamilyDeviceTable();

            // add to map
            daoMap.put(DeviceDao.class.getName(), deviceDao);
            daoMap.put(DeviceTypeDao.class.getName(), deviceTypeDao);
            daoMap.put(AccountTable.class.getName(), accountTable);
            daoMap.put(UserTable.class.getName(), userTable);
            daoMap.put(UserDeviceTable.class.getName(), userDeviceTable);
            daoMap.put(UserFriendTable.class.getName(), userFriendTable);
            daoMap.put(UserFamilyTable.class.getName(), userFamilyTable);
            daoMap.put(FamilyTable.class.getName(), familyTable);
            daoMap.put(FamilyDeviceTable.class.getName(), familyDeviceTable);

            // create instance
            helper = new DatabaseHelper(context.getApplicationContext(), dbName);

            // init schema
            helper.getReadableDatabase();
        }
    }

    /**
     * Each getter returns null before init and the registered instance after it; the cast matches
     * the class name used as the key in init.
     */
    public final DeviceDao getDeviceDao(){
        if (helper != null) {
            return (DeviceDao) daoMap.get(DeviceDao.class.getName());
        }
        return null;
    }

    public final DeviceTypeDao getDeviceTypeDao(){
        if (helper != null) {
            return (DeviceTypeDao) daoMap.get(DeviceTypeDao.class.getName());
        }
        return null;
    }

    public final FamilyTable getFamilyTable(){
        if (helper != null) {
            return (FamilyTable) daoMap.get(FamilyTable.class.getName());
        }
        return null;
    }

    public final FamilyDeviceTable getFamilyDeviceTable(){
        if (helper != null) {
            return (FamilyDeviceTable) daoMap.get(FamilyDeviceTable.class.getName());
        }
        return null;
    }

    public final AccountTable getAccountTable(){
        if (helper != null) {
            return (AccountTable) daoMap.get(AccountTable.class.getName());
        }
        return null;
    }

    public final UserTable getUserTable(){
        if (helper != null) {
            return (UserTable) daoMap.get(UserTable.class.getName());
        }
        return null;
    }

    public final UserFamilyTable getUserFamilyTable(){
        if (helper != null) {
            return (UserFamilyTable) daoMap.get(UserFamilyTable.class.getName());
        }
        return null;
    }

    final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name) {
            // Schema version 3. Changing this number makes every existing database pass through
            // onUpgrade or onDowngrade on its next open.
            super(context, name, null, 3);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // create table
            for (DbTable dao : daoMap.values()) {
                dao.recreateTable(db);
            }
        }

        @Override
        public final void onOpen(SQLiteDatabase db) {
            Logger.logInfo("Database open!");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Logger.logInfo("Database Upgrade!");
            // No migration takes place: every registered table is dropped and recreated, so all
            // stored rows are lost on an upgrade.
            for (DbTable dao : daoMap.values()) {
                dao.recreateTable(sqLiteDatabase);
            }
        }

        @Override
        public final void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Logger.logInfo("Database Downgrade!");
            // Uses the same drop-and-recreate as an upgrade, so moving back to an older version
            // also empties every table.
            for (DbTable dao : daoMap.values()) {
                dao.recreateTable(sqLiteDatabase);
            }
        }
    }
}
