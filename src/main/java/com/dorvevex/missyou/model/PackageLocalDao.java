/*
 * Stores PackageLocal records in the PACKAGE_LOCAL table through greenDAO's AbstractDao, which
 * calls these hooks when it writes, reads and refreshes rows. The column order is id, platformId,
 * name, packagename, type, version, path, description. The Properties ordinals, the CREATE
 * statement, the bind indices (ordinal plus 1) and the cursor reads (offset plus ordinal) all use
 * it. platformId, type and version are NOT NULL integers, the four text columns may be NULL, and
 * id is the INTEGER PRIMARY KEY.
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
 * DAO for table "PACKAGE_LOCAL" (downloaded firmware packages, keyed by package type).
*/
public class PackageLocalDao extends AbstractDao<PackageLocal, Long> {

    public static final String TABLENAME = "PACKAGE_LOCAL";

    /**
     * Properties of entity PackageLocal.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Column names here must match the CREATE statement exactly, since queries built from a
         * Property refer to the column by this name; ordinals 0 to 7 give the positions used
         * below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PlatformId = new Property(1, int.class, "platformId", false, "PLATFORM_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Packagename = new Property(3, String.class, "packagename", false, "PACKAGENAME");
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property Version = new Property(5, int.class, "version", false, "VERSION");
        public final static Property Path = new Property(6, String.class, "path", false, "PATH");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
    }

    public PackageLocalDao(DaoConfig config) {
        super(config);
    }
    
    public PackageLocalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Choosing IF NOT EXISTS lets the call succeed when the table is already present;
        // otherwise SQLite reports an error for the duplicate table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PACKAGE_LOCAL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PLATFORM_ID\" INTEGER NOT NULL ," + // 1: platformId
                "\"NAME\" TEXT," + // 2: name
                "\"PACKAGENAME\" TEXT," + // 3: packagename
                "\"TYPE\" INTEGER NOT NULL ," + // 4: type
                "\"VERSION\" INTEGER NOT NULL ," + // 5: version
                "\"PATH\" TEXT," + // 6: path
                "\"DESCRIPTION\" TEXT);"); // 7: description
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Deletes the table with all downloaded-package rows; with ifExists false, SQLite fails
        // when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PACKAGE_LOCAL\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, PackageLocal entity) {
        // Resets all eight parameters to NULL so that any null text field or id, which is skipped
        // below, does not keep the previous entity's value on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Left unbound when id is null, which inserts NULL into the INTEGER PRIMARY KEY so
            // SQLite picks the key.
            stmt.bindLong(1, id);
        }
        // platformId is an int, so it is bound unconditionally at index 2.
        stmt.bindLong(2, entity.getPlatformId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String packagename = entity.getPackagename();
        if (packagename != null) {
            stmt.bindString(4, packagename);
        }
        // Example: type has ordinal 4, so it goes to index 5 here and is read at offset + 4.
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getVersion());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(7, path);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            // description is the last column, at index 8, matching ordinal 7.
            stmt.bindString(8, description);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, PackageLocal entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's DatabaseStatement; both must bind
        // the same columns at the same indices.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPlatformId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String packagename = entity.getPackagename();
        if (packagename != null) {
            stmt.bindString(4, packagename);
        }
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getVersion());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(7, path);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this entity's columns, which start at offset; a NULL _id
        // yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PackageLocal readEntity(Cursor cursor, int offset) {
        // Creates a new object in column order. A row whose PATH is NULL, for example, gives path
        // null, while the int columns are read with no null check and rely on NOT NULL.
        PackageLocal entity = new PackageLocal(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // platformId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // packagename
            cursor.getInt(offset + 4), // type
            cursor.getInt(offset + 5), // version
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // path
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // description
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PackageLocal entity, int offset) {
        // Overwrites every field of the given object, id included, using the same mapping as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPlatformId(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPackagename(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setVersion(cursor.getInt(offset + 5));
        entity.setPath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    public final Long updateKeyAfterInsert(PackageLocal entity, long rowId) {
        // Stores the rowid SQLite assigned on insert in the entity, so it no longer has a null id
        // and later updates reach that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PackageLocal entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PackageLocal entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // true lets the base class change PackageLocal objects in place, as updateKeyAfterInsert
        // and the refreshing readEntity do.
        return true;
    }
    
}
