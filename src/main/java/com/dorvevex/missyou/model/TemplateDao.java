/*
 * Maps Template entities to and from the TEMPLATE SQLite table through greenDAO's AbstractDao,
 * which calls these hooks during inserts, queries and refreshes. Properties fixes each field's
 * ordinal and column name. createTable writes the columns in that same order, bindValues binds
 * field N at statement index N+1, and both readEntity methods read it at cursor offset+N, so all
 * four must change together. The row id doubles as the entity key: updateKeyAfterInsert copies the
 * new rowId into the entity, and getKey and hasKey read it back.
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
 * DAO for table "TEMPLATE".
*/
public class TemplateDao extends AbstractDao<Template, Long> {

    /**
     * Used as the table name by createTable and dropTable, and by greenDAO's generated SQL; it
     * must match the quoted name in those statements.
     */
    public static final String TABLENAME = "TEMPLATE";

    /**
     * Properties of entity Template.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, and the ordinal is also the cursor offset used by
         * readEntity and, plus one, the bind index used by bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The column is UNIQUE, so inserting a second row with the same non-null templateId fails
         * with a constraint error.
         */
        public final static Property TemplateId = new Property(1, String.class, "templateId", false, "TEMPLATE_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Name_en = new Property(3, String.class, "name_en", false, "NAME_EN");
        public final static Property Thumbnail = new Property(4, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Directory = new Property(5, String.class, "directory", false, "DIRECTORY");
        /**
         * Primitive int properties map to NOT NULL columns; a Java int is never null, so these are
         * bound unconditionally.
         */
        public final static Property Type = new Property(6, int.class, "type", false, "TYPE");
        public final static Property Speed = new Property(7, int.class, "speed", false, "SPEED");
        public final static Property Version = new Property(8, int.class, "version", false, "VERSION");
        public final static Property Url = new Property(9, String.class, "url", false, "URL");
        public final static Property Duration = new Property(10, int.class, "duration", false, "DURATION");
        public final static Property Text = new Property(11, String.class, "text", false, "TEXT");

        public final static Property Sort = new Property(12, int.class, "sort", false, "SORT");
    }

    @SuppressWarnings("unused")
    public TemplateDao(DaoConfig config) {
        super(config);
    }
    
    public TemplateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the call is harmless on a database that already has the table;
        // with false a second create fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's alias for the rowid, so an insert with id left
        // unbound gets an auto-assigned id.
        db.execSQL("CREATE TABLE " + constraint + "\"TEMPLATE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TEMPLATE_ID\" TEXT UNIQUE ," + // 1: templateId
                "\"NAME\" TEXT," + // 2: name
                "\"NAME_EN\" TEXT," + // 3: name_en
                "\"THUMBNAIL\" TEXT," + // 4: thumbnail
                "\"DIRECTORY\" TEXT," + // 5: directory
                "\"TYPE\" INTEGER NOT NULL ," + // 6: type
                "\"SPEED\" INTEGER NOT NULL ," + // 7: speed
                "\"VERSION\" INTEGER NOT NULL ," + // 8: version
                "\"URL\" TEXT," + // 9: url
                "\"DURATION\" INTEGER NOT NULL ," + // 10: duration
                "\"TEXT\" TEXT," + // 11: text

                "\"SORT\" INTEGER NOT NULL );"); // 12: sort
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEMPLATE\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, Template entity) {
        // The statement is reused between entities. A null field is simply left unbound, so
        // without this clear it would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound (NULL), which lets SQLite choose the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(2, templateId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String name_en = entity.getName_en();
        if (name_en != null) {
            stmt.bindString(4, name_en);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(5, thumbnail);
        }
 
        String directory = entity.getDirectory();
        if (directory != null) {
            stmt.bindString(6, directory);
        }
        // For example, type has ordinal 6, so it is bound at index 7, matching TYPE's seventh
        // position in createTable.
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getSpeed());
        stmt.bindLong(9, entity.getVersion());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(10, url);
        }
        stmt.bindLong(11, entity.getDuration());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }
        // sort is the last column: ordinal 12, bind index 13. A new column goes after it here, in
        // the other bindValues, in both readEntity methods and in createTable.
        stmt.bindLong(13, entity.getSort());
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, Template entity) {
        // Binds the same values as the SQLiteStatement overload, through greenDAO's Database
        // wrapper; the two must stay identical or rows would differ by code path.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String templateId = entity.getTemplateId();
        if (templateId != null) {
            stmt.bindString(2, templateId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String name_en = entity.getName_en();
        if (name_en != null) {
            stmt.bindString(4, name_en);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(5, thumbnail);
        }
 
        String directory = entity.getDirectory();
        if (directory != null) {
            stmt.bindString(6, directory);
        }
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getSpeed());
        stmt.bindLong(9, entity.getVersion());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(10, url);
        }
        stmt.bindLong(11, entity.getDuration());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(12, text);
        }
        stmt.bindLong(13, entity.getSort());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at offset+0. The offset lets callers read an entity whose columns start
        // partway through a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Template readEntity(Cursor cursor, int offset) {
        // Builds a new Template from columns offset to offset+12 in Properties order; nullable
        // columns become null when the SQL value is NULL, and int columns are read directly.
        Template entity = new Template(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // templateId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name_en
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnail
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // directory
            cursor.getInt(offset + 6), // type
            cursor.getInt(offset + 7), // speed
            cursor.getInt(offset + 8), // version
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // url
            cursor.getInt(offset + 10), // duration
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // text
            cursor.getInt(offset + 12) // sort
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Template entity, int offset) {
        // Overwrites every field of an existing entity in place, for refreshing an object already
        // in memory rather than allocating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTemplateId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName_en(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDirectory(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.getInt(offset + 6));
        entity.setSpeed(cursor.getInt(offset + 7));
        entity.setVersion(cursor.getInt(offset + 8));
        entity.setUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDuration(cursor.getInt(offset + 10));
        entity.setText(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSort(cursor.getInt(offset + 12));
     }
    
    @Override
    public final Long updateKeyAfterInsert(Template entity, long rowId) {
        // Stores the rowid SQLite assigned, so that later updates and deletes keyed through getKey
        // address the inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Template entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Template entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for Template rows.
        return true;
    }
    
}
