/*
 * greenDAO master for schema version 1 covering seven DAOs. Its constructor registers each DAO
 * class, which builds the config map that newSession passes to every DaoSession. The static
 * helpers create or drop every table. OpenHelper runs createAllTables on a new database and, on
 * any version change, drops and recreates every table.
 */
package com.dorvevex.missyou.model;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this makes OpenHelper.onUpgrade drop and recreate every table on existing installs,
     * which loses all stored rows.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Called with false from OpenHelper.onCreate, where no table exists yet.
        TemplateDao.createTable(db, ifNotExists);
        LocalResourceDao.createTable(db, ifNotExists);
        CloudFileDao.createTable(db, ifNotExists);
        MediaFileDao.createTable(db, ifNotExists);
        PackageLocalDao.createTable(db, ifNotExists);
        RouterWifiInfoDao.createTable(db, ifNotExists);
        DeviceInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Drops the same seven tables that createAllTables creates.
        TemplateDao.dropTable(db, ifExists);
        LocalResourceDao.dropTable(db, ifExists);
        CloudFileDao.dropTable(db, ifExists);
        MediaFileDao.dropTable(db, ifExists);
        PackageLocalDao.dropTable(db, ifExists);
        RouterWifiInfoDao.dropTable(db, ifExists);
        DeviceInfoDao.dropTable(db, ifExists);
    }

    /**
     * Registration order builds daoConfigMap; each DaoSession then makes its own copy of every
     * entry.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TemplateDao.class);
        registerDaoClass(LocalResourceDao.class);
        registerDaoClass(CloudFileDao.class);
        registerDaoClass(MediaFileDao.class);
        registerDaoClass(PackageLocalDao.class);
        registerDaoClass(RouterWifiInfoDao.class);
        registerDaoClass(DeviceInfoDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope keeps one entity instance per key for the session's lifetime.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first open; an older schema is dropped and created anew. */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Passes true so a table that is already missing does not stop the upgrade; no data is
            // migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
