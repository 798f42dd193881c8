/*
 * greenDAO data access object that maps CloudFile to the CLOUD_FILE table. Properties fixes each
 * field's ordinal and column name; createTable builds the columns in that same order. bindValues
 * writes an entity into a statement by position, and the two readEntity methods read a cursor row
 * back by offset, so those methods and Properties must keep the same order. The key is the
 * entity's Long id stored in the _id column.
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
 * DAO for table "CLOUD_FILE" (saved cloud videos, keyed by the cloud video id).
*/
public class CloudFileDao extends AbstractDao<CloudFile, Long> {

    public static final String TABLENAME = "CLOUD_FILE";

    /**
     * Properties of entity CloudFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key; the true flag marks it as primary key, and its column is _id
         * instead of ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FileType = new Property(1, int.class, "fileType", false, "FILE_TYPE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Name_en = new Property(3, String.class, "name_en", false, "NAME_EN");
        public final static Property Size = new Property(4, long.class, "size", false, "SIZE");
        public final static Property Path = new Property(5, String.class, "path", false, "PATH");
        public final static Property Price = new Property(6, float.class, "price", false, "PRICE");
        public final static Property Duration = new Property(7, int.class, "duration", false, "DURATION");
        public final static Property Thumbnail = new Property(8, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property SaveStatus = new Property(9, int.class, "saveStatus", false, "SAVE_STATUS");
    }

    public CloudFileDao(DaoConfig config) {
        super(config);
    }
    
    public CloudFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists lets this run against a database that may already hold the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns and String fields nullable TEXT, matching the null
        // checks in bindValues and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"CLOUD_FILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FILE_TYPE\" INTEGER NOT NULL ," + // 1: fileType
                "\"NAME\" TEXT," + // 2: name
                "\"NAME_EN\" TEXT," + // 3: name_en
                "\"SIZE\" INTEGER NOT NULL ," + // 4: size
                "\"PATH\" TEXT," + // 5: path
                "\"PRICE\" REAL NOT NULL ," + // 6: price
                "\"DURATION\" INTEGER NOT NULL ," + // 7: duration
                "\"THUMBNAIL\" TEXT," + // 8: thumbnail
                "\"SAVE_STATUS\" INTEGER NOT NULL );"); // 9: saveStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLOUD_FILE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, CloudFile entity) {
        // Clearing first matters because null fields are skipped: without it a skipped slot would
        // keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        // With no id, _id stays NULL, and as an INTEGER PRIMARY KEY SQLite then assigns the next
        // row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Statement slots are 1-based, so each slot number is the property ordinal plus one.
        stmt.bindLong(2, entity.getFileType());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String name_en = entity.getName_en();
        if (name_en != null) {
            stmt.bindString(4, name_en);
        }
        stmt.bindLong(5, entity.getSize());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
        // The float price is widened to double, which is how REAL columns are bound.
        stmt.bindDouble(7, entity.getPrice());
        stmt.bindLong(8, entity.getDuration());
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(9, thumbnail);
        }
        stmt.bindLong(10, entity.getSaveStatus());
    }

    /**
     * Same binding for greenDAO's database abstraction; any change to the version above must be
     * made here too.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, CloudFile entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFileType());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String name_en = entity.getName_en();
        if (name_en != null) {
            stmt.bindString(4, name_en);
        }
        stmt.bindLong(5, entity.getSize());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
        stmt.bindDouble(7, entity.getPrice());
        stmt.bindLong(8, entity.getDuration());
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(9, thumbnail);
        }
        stmt.bindLong(10, entity.getSaveStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Null key only if the _id column is NULL in this row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CloudFile readEntity(Cursor cursor, int offset) {
        // Offset lets the row start at any column, so a query that joins other columns in front
        // can still be read.
        CloudFile entity = new CloudFile(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // fileType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name_en
            cursor.getLong(offset + 4), // size
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // path
            cursor.getFloat(offset + 6), // price
            cursor.getInt(offset + 7), // duration
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // thumbnail
            cursor.getInt(offset + 9) // saveStatus
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CloudFile entity, int offset) {
        // Refills an existing entity in place, field by field, in the same column order as the
        // constructor version.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileType(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName_en(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSize(cursor.getLong(offset + 4));
        entity.setPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPrice(cursor.getFloat(offset + 6));
        entity.setDuration(cursor.getInt(offset + 7));
        entity.setThumbnail(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSaveStatus(cursor.getInt(offset + 9));
     }
    
    @Override
    public final Long updateKeyAfterInsert(CloudFile entity, long rowId) {
        // Gives the entity the row id SQLite chose, so later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CloudFile entity) {
        // Returns null for a null entity instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CloudFile entity) {
        // An entity without an id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Entities can be updated in place by key.
        return true;
    }
    
}
