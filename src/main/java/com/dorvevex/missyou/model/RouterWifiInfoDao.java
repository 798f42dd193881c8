/*
 * Maps RouterWifiInfo objects to rows of ROUTER_WIFI_INFO for greenDAO's AbstractDao. Writes go
 * through bindValues, which binds id, ssid and password to parameters 1..3 in column order. Reads
 * go through readKey and readEntity, which take the same three columns from a cursor offset. After
 * an insert, updateKeyAfterInsert copies SQLite's row id back into the entity. The column order in
 * Properties, createTable, bindValues and readEntity must therefore stay in step.
 */
package com.dorvevex.missyou.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "ROUTER_WIFI_INFO" (router networks the user joined devices to).
*/
public class RouterWifiInfoDao extends AbstractDao<RouterWifiInfo, Long> {

    public static final String TABLENAME = "ROUTER_WIFI_INFO";

    /**
     * Properties of entity RouterWifiInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0..2 match the cursor offsets used below, and the true flag marks _id as the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
    }

    public RouterWifiInfoDao(DaoConfig config) {
        super(config);
    }
    
    public RouterWifiInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists; without it a
        // second call fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid: a row inserted with a NULL id
        // gets the next row id.
        db.execSQL("CREATE TABLE " + constraint + "\"ROUTER_WIFI_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SSID\" TEXT," + // 1: ssid
                "\"PASSWORD\" TEXT);"); // 2: password
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROUTER_WIFI_INFO\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, RouterWifiInfo entity) {
        // Clearing first matters because null fields are skipped rather than bound. Without it a
        // reused statement would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
    }

    /**
     * Same binding as the SQLiteStatement overload, for greenDAO's Database abstraction; change
     * both together.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, RouterWifiInfo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of this entity's first column in the cursor row; a NULL _id gives
        // a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RouterWifiInfo readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a NULL stays null instead of being read as 0
        // or an empty value.
        RouterWifiInfo entity = new RouterWifiInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ssid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // password
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RouterWifiInfo entity, int offset) {
        // Overwrites all three fields of an existing entity in place, in the same column order as
        // the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSsid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    public final Long updateKeyAfterInsert(RouterWifiInfo entity, long rowId) {
        // Since _id aliases rowid, rowId is also the primary key; for example, the first insert
        // into an empty table gives 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RouterWifiInfo entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RouterWifiInfo entity) {
        // A null id means the entity has no row yet, for example one made with the two-argument
        // constructor.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // true lets AbstractDao refresh and update existing entities, which the in-place
        // readEntity and the setters support.
        return true;
    }
    
}
