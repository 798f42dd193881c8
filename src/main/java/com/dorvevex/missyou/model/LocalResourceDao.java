/*
 * Maps LocalResource objects to rows of the LOCAL_RESOURCE SQLite table through greenDAO's
 * AbstractDao base class, which calls these hooks when it inserts, loads, updates and refreshes.
 * createTable and dropTable manage the table itself. The Properties ordinals, the CREATE
 * statement, bindValues and readEntity all follow one column order: the column with ordinal n is
 * bound at statement index n+1 and read at cursor position offset+n. The two bindValues overloads
 * write identical values for the two statement types the base class may use, so a change to one
 * must be mirrored in the other and in both readEntity methods.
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
 * DAO for table "LOCAL_RESOURCE".
*/
public class LocalResourceDao extends AbstractDao<LocalResource, Long> {

    public static final String TABLENAME = "LOCAL_RESOURCE";

    /**
     * Properties of entity LocalResource.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Ordinals must stay 0 to 9 with no gaps, because the hard-coded bind and cursor
         * indices below assume them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FileId = new Property(1, String.class, "fileId", false, "FILE_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Thumbnail = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
        /**
         * Type, Duration, Pts, Frames and Sort are int fields stored in NOT NULL columns, so they
         * are always bound and are read without a null check.
         */
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property Duration = new Property(5, int.class, "duration", false, "DURATION");
        public final static Property Location_url = new Property(6, String.class, "location_url", false, "LOCATION_URL");
        public final static Property Pts = new Property(7, int.class, "pts", false, "PTS");
        public final static Property Frames = new Property(8, int.class, "frames", false, "FRAMES");
        public final static Property Sort = new Property(9, int.class, "sort", false, "SORT");
    }

    public LocalResourceDao(DaoConfig config) {
        super(config);
    }
    
    public LocalResourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so repeating the
        // call on an existing table does nothing; with false, SQLite rejects the second creation
        // with an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, which makes it the SQLite rowid, so an insert with
        // a NULL id gets the next free key from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_RESOURCE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FILE_ID\" TEXT," + // 1: fileId
                "\"NAME\" TEXT," + // 2: name
                "\"THUMBNAIL\" TEXT," + // 3: thumbnail
                "\"TYPE\" INTEGER NOT NULL ," + // 4: type
                "\"DURATION\" INTEGER NOT NULL ," + // 5: duration
                "\"LOCATION_URL\" TEXT," + // 6: location_url
                "\"PTS\" INTEGER NOT NULL ," + // 7: pts
                "\"FRAMES\" INTEGER NOT NULL ," + // 8: frames
                "\"SORT\" INTEGER NOT NULL );"); // 9: sort
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table and all its rows; with ifExists false, SQLite raises an error when the
        // table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_RESOURCE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, LocalResource entity) {
        // Resets every parameter to NULL first. Because null fields are skipped rather than bound,
        // a reused statement would otherwise keep the previous entity's value for that column.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving index 1 unbound when id is null inserts NULL into _id, so SQLite assigns the
            // key, which updateKeyAfterInsert then copies back.
            stmt.bindLong(1, id);
        }
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(2, fileId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }
        // Example: type has ordinal 4, so it is bound at index 5 here and read at offset + 4 in
        // readEntity.
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getDuration());
 
        String location_url = entity.getLocation_url();
        if (location_url != null) {
            stmt.bindString(7, location_url);
        }
        stmt.bindLong(8, entity.getPts());
        stmt.bindLong(9, entity.getFrames());
        stmt.bindLong(10, entity.getSort());
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, LocalResource entity) {
        // Same values at the same indices as the SQLiteStatement overload, written through
        // greenDAO's DatabaseStatement wrapper.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(2, fileId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getDuration());
 
        String location_url = entity.getLocation_url();
        if (location_url != null) {
            stmt.bindString(7, location_url);
        }
        stmt.bindLong(8, entity.getPts());
        stmt.bindLong(9, entity.getFrames());
        stmt.bindLong(10, entity.getSort());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain query, or later
        // when other columns come first. The key is the first of this entity's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LocalResource readEntity(Cursor cursor, int offset) {
        // Builds a fresh object through the all-args constructor in column order. The id and text
        // columns turn SQL NULL into Java null, while the int columns are read with no null check
        // and rely on their NOT NULL constraint.
        LocalResource entity = new LocalResource(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnail
            cursor.getInt(offset + 4), // type
            cursor.getInt(offset + 5), // duration
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // location_url
            cursor.getInt(offset + 7), // pts
            cursor.getInt(offset + 8), // frames
            cursor.getInt(offset + 9) // sort
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LocalResource entity, int offset) {
        // Overwrites every field of an existing object in place, including id, using the same
        // column mapping as the constructing form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFileId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setDuration(cursor.getInt(offset + 5));
        entity.setLocation_url(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPts(cursor.getInt(offset + 7));
        entity.setFrames(cursor.getInt(offset + 8));
        entity.setSort(cursor.getInt(offset + 9));
     }
    
    @Override
    public final Long updateKeyAfterInsert(LocalResource entity, long rowId) {
        // Writes the rowid that SQLite produced for the insert into the entity, so later updates
        // and deletes reach the same row. For example, the first insert into an empty table with
        // id null sets id to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LocalResource entity) {
        // Accepts a null entity and returns null for it instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LocalResource entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
