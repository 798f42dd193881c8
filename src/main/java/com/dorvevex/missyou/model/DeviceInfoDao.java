/*
 * Maps DeviceInfo objects to rows of the DEVICE_INFO SQLite table for greenDAO's AbstractDao,
 * which drives inserts, updates, loads and key handling through the overrides here. createTable
 * fixes the 25 column positions. The two bindValues methods, both readEntity methods, readKey and
 * the Properties ordinals all rely on that same order: they bind at position plus one and read at
 * cursor offset plus position. The _id column is the row key, and an entity inserted with a null
 * id gets its key from SQLite through updateKeyAfterInsert. Adding, removing or reordering a
 * column therefore means changing every one of these places together.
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
 * Long is the key type, matching the nullable _id column that is read through getId and written
 * through setId.
 */
public class DeviceInfoDao extends AbstractDao<DeviceInfo, Long> {

    /**
     * createTable and dropTable write this same name literally into their SQL, so a rename must
     * touch all three.
     */
    public static final String TABLENAME = "DEVICE_INFO";

    /**
     * Hands the table configuration to AbstractDao without any owning DaoSession.
     */
    public DeviceInfoDao(DaoConfig config) {
        super(config);
    }

    /**
     * Supplies the owning DaoSession alongside the table configuration.
     */
    public DeviceInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, calling this on a database that already has the table does nothing
     * instead of failing. The six primitive-backed fields (capacity, available, state, powerState,
     * bright, networkType) are NOT NULL, while every string, wrapper and byte-array field may hold
     * NULL. The firmwareVersion field lives in a column named VERSION_CODE. Declaring _id as
     * INTEGER PRIMARY KEY makes it SQLite's rowid, so a NULL id on insert receives a fresh rowid.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DEVICE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SSID_AP\" TEXT," + // 1: ssidAp
                "\"STORAGE_CAPACITY\" INTEGER NOT NULL ," + // 2: storageCapacity
                "\"STORAGE_AVAILABLE\" INTEGER NOT NULL ," + // 3: storageAvailable
                "\"STATE\" INTEGER NOT NULL ," + // 4: state
                "\"POWER_STATE\" INTEGER NOT NULL ," + // 5: powerState
                "\"MAC_ADDRESS\" TEXT," + // 6: macAddress
                "\"BRIGHT\" INTEGER NOT NULL ," + // 7: bright
                "\"NETWORK_TYPE\" INTEGER NOT NULL ," + // 8: networkType
                "\"ALIAS\" TEXT," + // 9: alias
                "\"PASSWORD_AP\" TEXT," + // 10: passwordAp
                "\"SSID_STA\" TEXT," + // 11: ssidSta
                "\"PASSWORD_STA\" TEXT," + // 12: passwordSta
                "\"VERSION_CODE\" BLOB," + // 13: firmwareVersion
                "\"DEVICE_MODEL\" INTEGER," + // 14: deviceModel
                "\"HARDWARE_VERSION\" INTEGER," + // 15: hardwareVersion
                "\"ANGLE\" INTEGER," + // 16: angle
                "\"RGB_SCALE\" BLOB," + // 17: rgbScale
                "\"SPECIAL_ID\" INTEGER," + // 18: specialId
                "\"FUNCTION_FLAG\" BLOB," + // 19: functionFlag
                "\"MANUFACTURE_DATE\" BLOB," + // 20: manufactureDate
                "\"SYNC_FLAG\" INTEGER," + // 21: syncFlag
                "\"SYNC_ID\" INTEGER," + // 22: syncId
                "\"TIMER_SWITCH\" INTEGER," + // 23: timerSwitch
                "\"TIMER\" BLOB);"); // 24: timer
    }

    /**
     * With ifExists false, dropping a table that is not there makes execSQL fail; with true it is
     * a no-op.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = new StringBuilder("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"DEVICE_INFO\"").toString();
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement whose parameters follow createTable's column order, so
     * parameter n holds column n-1: id goes to 1, state to 5 and timer to 25.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, DeviceInfo entity) {
        // Clearing first resets every parameter to NULL. A null field skipped below is then stored
        // as NULL, not as whatever a previous entity bound when the statement is reused.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite assign the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String ssidAp = entity.getSsidAp();
        if (ssidAp != null) {
            stmt.bindString(2, ssidAp);
        }
        // These six getters return primitives and are bound with no null check, matching their NOT
        // NULL columns.
        stmt.bindLong(3, entity.getStorageCapacity());
        stmt.bindLong(4, entity.getStorageAvailable());
        stmt.bindLong(5, entity.getState());
        stmt.bindLong(6, entity.getPowerState());

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(7, macAddress);
        }
        stmt.bindLong(8, entity.getBright());
        stmt.bindLong(9, entity.getNetworkType());

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(10, alias);
        }

        String passwordAp = entity.getPasswordAp();
        if (passwordAp != null) {
            stmt.bindString(11, passwordAp);
        }

        String ssidSta = entity.getSsidSta();
        if (ssidSta != null) {
            stmt.bindString(12, ssidSta);
        }

        String passwordSta = entity.getPasswordSta();
        if (passwordSta != null) {
            stmt.bindString(13, passwordSta);
        }

        // Byte arrays are bound as BLOBs; a null array is skipped and stays NULL.
        byte[] firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindBlob(14, firmwareVersion);
        }

        // Byte and Integer wrappers widen to long for binding; a null wrapper is skipped and stays
        // NULL.
        Byte deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindLong(15, deviceModel);
        }

        Byte hardwareVersion = entity.getHardwareVersion();
        if (hardwareVersion != null) {
            stmt.bindLong(16, hardwareVersion);
        }

        Integer angle = entity.getAngle();
        if (angle != null) {
            stmt.bindLong(17, angle);
        }

        byte[] rgbScale = entity.getRgbScale();
        if (rgbScale != null) {
            stmt.bindBlob(18, rgbScale);
        }

        Integer specialId = entity.getSpecialId();
        if (specialId != null) {
            stmt.bindLong(19, specialId);
        }

        byte[] functionFlag = entity.getFunctionFlag();
        if (functionFlag != null) {
            stmt.bindBlob(20, functionFlag);
        }

        byte[] manufactureDate = entity.getManufactureDate();
        if (manufactureDate != null) {
            stmt.bindBlob(21, manufactureDate);
        }

        Byte syncFlag = entity.getSyncFlag();
        if (syncFlag != null) {
            stmt.bindLong(22, syncFlag);
        }

        Integer syncId = entity.getSyncId();
        if (syncId != null) {
            stmt.bindLong(23, syncId);
        }

        Byte timerSwitch = entity.getTimerSwitch();
        if (timerSwitch != null) {
            stmt.bindLong(24, timerSwitch);
        }

        byte[] timer = entity.getTimer();
        if (timer != null) {
            stmt.bindBlob(25, timer);
        }
    }

    /**
     * Makes the same bindings as the SQLiteStatement overload, against greenDAO's Database
     * abstraction. Both must keep identical positions and null handling, or rows written through
     * one path will read back differently from rows written through the other.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, DeviceInfo entity) {
        // Reset to NULL for the same reason as in the other overload.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String ssidAp = entity.getSsidAp();
        if (ssidAp != null) {
            stmt.bindString(2, ssidAp);
        }
        stmt.bindLong(3, entity.getStorageCapacity());
        stmt.bindLong(4, entity.getStorageAvailable());
        stmt.bindLong(5, entity.getState());
        stmt.bindLong(6, entity.getPowerState());

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(7, macAddress);
        }
        stmt.bindLong(8, entity.getBright());
        stmt.bindLong(9, entity.getNetworkType());

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(10, alias);
        }

        String passwordAp = entity.getPasswordAp();
        if (passwordAp != null) {
            stmt.bindString(11, passwordAp);
        }

        String ssidSta = entity.getSsidSta();
        if (ssidSta != null) {
            stmt.bindString(12, ssidSta);
        }

        String passwordSta = entity.getPasswordSta();
        if (passwordSta != null) {
            stmt.bindString(13, passwordSta);
        }

        byte[] firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindBlob(14, firmwareVersion);
        }

        Byte deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindLong(15, deviceModel);
        }

        Byte hardwareVersion = entity.getHardwareVersion();
        if (hardwareVersion != null) {
            stmt.bindLong(16, hardwareVersion);
        }

        Integer angle = entity.getAngle();
        if (angle != null) {
            stmt.bindLong(17, angle);
        }

        byte[] rgbScale = entity.getRgbScale();
        if (rgbScale != null) {
            stmt.bindBlob(18, rgbScale);
        }

        Integer specialId = entity.getSpecialId();
        if (specialId != null) {
            stmt.bindLong(19, specialId);
        }

        byte[] functionFlag = entity.getFunctionFlag();
        if (functionFlag != null) {
            stmt.bindBlob(20, functionFlag);
        }

        byte[] manufactureDate = entity.getManufactureDate();
        if (manufactureDate != null) {
            stmt.bindBlob(21, manufactureDate);
        }

        Byte syncFlag = entity.getSyncFlag();
        if (syncFlag != null) {
            stmt.bindLong(22, syncFlag);
        }

        Integer syncId = entity.getSyncId();
        if (syncId != null) {
            stmt.bindLong(23, syncId);
        }

        Byte timerSwitch = entity.getTimerSwitch();
        if (timerSwitch != null) {
            stmt.bindLong(24, timerSwitch);
        }

        byte[] timer = entity.getTimer();
        if (timer != null) {
            stmt.bindBlob(25, timer);
        }
    }

    /**
     * Tolerates a null entity and returns a null key instead of throwing.
     */
    @Override
    public Long getKey(DeviceInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An entity has a key only once its id is set; one built with a null id reports false until an
     * insert fills the id.
     */
    @Override
    public boolean hasKey(DeviceInfo entity) {
        return entity.getId() != null;
    }

    /**
     * Tells AbstractDao that instances may be changed in place, which readEntity into an existing
     * object and updateKeyAfterInsert both do through setters.
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Builds a fresh entity from the row starting at offset, where cursor index offset+k is column
     * k of createTable. Nullable columns are checked with isNull first, so a stored NULL comes
     * back as null rather than a number. Byte fields come back through getShort narrowed to byte,
     * so a value bound from a byte, say -3, round-trips unchanged.
     */
    @Override
    public DeviceInfo readEntity(Cursor cursor, int offset) {
        DeviceInfo entity = new DeviceInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ssidAp
                cursor.getInt(offset + 2), // storageCapacity
                cursor.getInt(offset + 3), // storageAvailable
                (byte) cursor.getShort(offset + 4), // state
                (byte) cursor.getShort(offset + 5), // powerState
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // macAddress
                (byte) cursor.getShort(offset + 7), // bright
                (byte) cursor.getShort(offset + 8), // networkType
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // alias
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // passwordAp
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // ssidSta
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // passwordSta
                cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13), // firmwareVersion
                cursor.isNull(offset + 14) ? null : (byte) cursor.getShort(offset + 14), // deviceModel
                cursor.isNull(offset + 15) ? null : (byte) cursor.getShort(offset + 15), // hardwareVersion
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // angle
                cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17), // rgbScale
                cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // specialId
                cursor.isNull(offset + 19) ? null : cursor.getBlob(offset + 19), // functionFlag
                cursor.isNull(offset + 20) ? null : cursor.getBlob(offset + 20), // manufactureDate
                cursor.isNull(offset + 21) ? null : (byte) cursor.getShort(offset + 21), // syncFlag
                cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // syncId
                cursor.isNull(offset + 23) ? null : (byte) cursor.getShort(offset + 23), // timerSwitch
                cursor.isNull(offset + 24) ? null : cursor.getBlob(offset + 24) // timer
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing entity in place, including id, using the same offsets,
     * null checks and byte narrowing as the constructing readEntity.
     */
    @Override
    public void readEntity(Cursor cursor, DeviceInfo entity, int offset) {
        // A NULL in a nullable column sets the field to null, so no value from the entity's
        // earlier contents survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSsidAp(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStorageCapacity(cursor.getInt(offset + 2));
        entity.setStorageAvailable(cursor.getInt(offset + 3));
        entity.setState((byte) cursor.getShort(offset + 4));
        entity.setPowerState((byte) cursor.getShort(offset + 5));
        entity.setMacAddress(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBright((byte) cursor.getShort(offset + 7));
        entity.setNetworkType((byte) cursor.getShort(offset + 8));
        entity.setAlias(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPasswordAp(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSsidSta(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPasswordSta(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setFirmwareVersion(cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13));
        entity.setDeviceModel(cursor.isNull(offset + 14) ? null : (byte) cursor.getShort(offset + 14));
        entity.setHardwareVersion(cursor.isNull(offset + 15) ? null : (byte) cursor.getShort(offset + 15));
        entity.setAngle(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setRgbScale(cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17));
        entity.setSpecialId(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setFunctionFlag(cursor.isNull(offset + 19) ? null : cursor.getBlob(offset + 19));
        entity.setManufactureDate(cursor.isNull(offset + 20) ? null : cursor.getBlob(offset + 20));
        entity.setSyncFlag(cursor.isNull(offset + 21) ? null : (byte) cursor.getShort(offset + 21));
        entity.setSyncId(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setTimerSwitch(cursor.isNull(offset + 23) ? null : (byte) cursor.getShort(offset + 23));
        entity.setTimer(cursor.isNull(offset + 24) ? null : cursor.getBlob(offset + 24));
    }

    /**
     * Receives the rowid SQLite returned after an insert. Because _id is INTEGER PRIMARY KEY the
     * rowid is the key, and storing it on the entity makes hasKey true so later updates and
     * deletes find the row. For example, rowId 7 sets id to 7 and returns 7.
     */
    @Override
    public final Long updateKeyAfterInsert(DeviceInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Reads only the key column at offset and returns null for a NULL _id, so a row's key can be
     * taken without reading the other 24 columns.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Column metadata for greenDAO queries. The first argument is the column ordinal and must
     * match createTable and the cursor offsets. The fourth marks the primary key, which is true
     * only for Id. The last is the SQL column name, which for FirmwareVersion is VERSION_CODE.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SsidAp = new Property(1, String.class, "ssidAp", false, "SSID_AP");
        public final static Property StorageCapacity = new Property(2, int.class, "storageCapacity", false, "STORAGE_CAPACITY");
        public final static Property StorageAvailable = new Property(3, int.class, "storageAvailable", false, "STORAGE_AVAILABLE");
        /**
         * A primitive class such as byte.class matches a NOT NULL column, while wrapper classes
         * such as Byte.class below mark nullable ones.
         */
        public final static Property State = new Property(4, byte.class, "state", false, "STATE");
        public final static Property PowerState = new Property(5, byte.class, "powerState", false, "POWER_STATE");
        public final static Property MacAddress = new Property(6, String.class, "macAddress", false, "MAC_ADDRESS");
        public final static Property Bright = new Property(7, byte.class, "bright", false, "BRIGHT");
        public final static Property NetworkType = new Property(8, byte.class, "networkType", false, "NETWORK_TYPE");
        public final static Property Alias = new Property(9, String.class, "alias", false, "ALIAS");
        public final static Property PasswordAp = new Property(10, String.class, "passwordAp", false, "PASSWORD_AP");
        public final static Property SsidSta = new Property(11, String.class, "ssidSta", false, "SSID_STA");
        public final static Property PasswordSta = new Property(12, String.class, "passwordSta", false, "PASSWORD_STA");
        public final static Property FirmwareVersion = new Property(13, byte[].class, "firmwareVersion", false, "VERSION_CODE");
        public final static Property DeviceModel = new Property(14, Byte.class, "deviceModel", false, "DEVICE_MODEL");
        public final static Property HardwareVersion = new Property(15, Byte.class, "hardwareVersion", false, "HARDWARE_VERSION");
        public final static Property Angle = new Property(16, Integer.class, "angle", false, "ANGLE");
        public final static Property RgbScale = new Property(17, byte[].class, "rgbScale", false, "RGB_SCALE");
        public final static Property SpecialId = new Property(18, Integer.class, "specialId", false, "SPECIAL_ID");
        public final static Property FunctionFlag = new Property(19, byte[].class, "functionFlag", false, "FUNCTION_FLAG");
        public final static Property ManufactureDate = new Property(20, byte[].class, "manufactureDate", false, "MANUFACTURE_DATE");
        public final static Property SyncFlag = new Property(21, Byte.class, "syncFlag", false, "SYNC_FLAG");
        public final static Property SyncId = new Property(22, Integer.class, "syncId", false, "SYNC_ID");
        public final static Property TimerSwitch = new Property(23, Byte.class, "timerSwitch", false, "TIMER_SWITCH");
        public final static Property Timer = new Property(24, byte[].class, "timer", false, "TIMER");
    }

}
