/*
 * Persists MediaFile objects in the MEDIA_FILE table through greenDAO's AbstractDao, which drives
 * these hooks on insert, query, update and refresh. The schema in createTable, the Properties
 * ordinals, the 1-based bind indices and the offset-based cursor positions all follow one column
 * order, from id through frameCount. Adding or moving a field therefore means changing every one
 * of them together, and both bindValues overloads must stay identical.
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
 * DAO for table "MEDIA_FILE".
*/
public class MediaFileDao extends AbstractDao<MediaFile, Long> {

    public static final String TABLENAME = "MEDIA_FILE";

    /**
     * Properties of entity MediaFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id has the primary-key flag set, and it maps to the _id column. The other
         * properties use upper-case column names, which must match the CREATE statement exactly
         * because queries built from a Property use that name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * FileType, PlayDuration and FrameCount are ints in NOT NULL columns. FolderName and
         * MediaName are nullable text.
         */
        public final static Property FileType = new Property(1, int.class, "fileType", false, "FILE_TYPE");
        public final static Property FolderName = new Property(2, String.class, "folderName", false, "FOLDER_NAME");
        public final static Property MediaName = new Property(3, String.class, "mediaName", false, "MEDIA_NAME");
        public final static Property PlayDuration = new Property(4, int.class, "playDuration", false, "PLAY_DURATION");
        public final static Property FrameCount = new Property(5, int.class, "frameCount", false, "FRAME_COUNT");
    }

    public MediaFileDao(DaoConfig config) {
        super(config);
    }
    
    public MediaFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The IF NOT EXISTS prefix lets this run against a database that already has the table;
        // without it, SQLite rejects a second CREATE.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MEDIA_FILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FILE_TYPE\" INTEGER NOT NULL ," + // 1: fileType
                "\"FOLDER_NAME\" TEXT," + // 2: folderName
                "\"MEDIA_NAME\" TEXT," + // 3: mediaName
                "\"PLAY_DURATION\" INTEGER NOT NULL ," + // 4: playDuration
                "\"FRAME_COUNT\" INTEGER NOT NULL );"); // 5: frameCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every stored media row; with ifExists false, a missing table raises an
        // SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEDIA_FILE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, MediaFile entity) {
        // Clears old parameters to NULL so that a skipped null folderName, mediaName or id does
        // not inherit the previous entity's value from this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite, where _id is the INTEGER PRIMARY KEY, chooses the
        // new key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // fileType is an int, so it is always bound: ordinal 1, bind index 2.
        stmt.bindLong(2, entity.getFileType());
 
        String folderName = entity.getFolderName();
        if (folderName != null) {
            stmt.bindString(3, folderName);
        }
 
        String mediaName = entity.getMediaName();
        if (mediaName != null) {
            stmt.bindString(4, mediaName);
        }
        stmt.bindLong(5, entity.getPlayDuration());
        stmt.bindLong(6, entity.getFrameCount());
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, MediaFile entity) {
        // Same binding as the SQLiteStatement overload above, for greenDAO's DatabaseStatement
        // wrapper; keep the two in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFileType());
 
        String folderName = entity.getFolderName();
        if (folderName != null) {
            stmt.bindString(3, folderName);
        }
 
        String mediaName = entity.getMediaName();
        if (mediaName != null) {
            stmt.bindString(4, mediaName);
        }
        stmt.bindLong(5, entity.getPlayDuration());
        stmt.bindLong(6, entity.getFrameCount());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the entity's first column; null means the row has no key value.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MediaFile readEntity(Cursor cursor, int offset) {
        // Uses the six-argument constructor, whose parameter order matches the column order. The
        // text columns map NULL to null, and the int columns are read directly, relying on NOT
        // NULL.
        MediaFile entity = new MediaFile(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // fileType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // folderName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mediaName
            cursor.getInt(offset + 4), // playDuration
            cursor.getInt(offset + 5) // frameCount
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MediaFile entity, int offset) {
        // Refreshes an existing object in place, including its id, instead of allocating a new
        // one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileType(cursor.getInt(offset + 1));
        entity.setFolderName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMediaName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPlayDuration(cursor.getInt(offset + 4));
        entity.setFrameCount(cursor.getInt(offset + 5));
     }
    
    @Override
    public final Long updateKeyAfterInsert(MediaFile entity, long rowId) {
        // Copies SQLite's generated rowid into the entity. For example, an insert that SQLite
        // assigns rowid 7 leaves getId() returning 7.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MediaFile entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MediaFile entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Allows the base class to modify MediaFile objects in place, as updateKeyAfterInsert and
        // the refreshing readEntity do.
        return true;
    }
    
}
