/*
 * Maps CameraCollect objects to the CAMERA_COLLECT SQLite table for greenDAO. Properties fixes
 * each field's column ordinal, createTable builds the table in that column order, bindValues
 * writes an entity into an insert statement, and readEntity and readKey turn a cursor row back
 * into an entity. The ordinal, the bind index (ordinal plus one) and the cursor offset must stay
 * in step across these methods, so adding a column means changing all of them together.
 */
package com.pelnezo.ivms8700.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "CAMERA_COLLECT" (CameraCollect), in greenDAO 2.1's generated form. */
public class CameraCollectDao extends AbstractDao<CameraCollect, Long> {

    public static final String TABLENAME = "CAMERA_COLLECT";

    /**
     * Constants that QueryBuilder conditions refer to; each gives the ordinal, Java type, field
     * name, whether it is the primary key, and the column name.
     */
    public static class Properties {
        /**
         * The only key property, with its column named _id; the ID property below is a plain text
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ID = new Property(1, String.class, "ID", false, "ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property IsOnline = new Property(3, String.class, "isOnline", false, "IS_ONLINE");
        public final static Property SysCode = new Property(4, String.class, "sysCode", false, "SYS_CODE");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property UserCapability = new Property(6, String.class, "userCapability", false, "USER_CAPABILITY");
        public final static Property UserName = new Property(7, String.class, "userName", false, "USER_NAME");
        public final static Property ServerAddr = new Property(8, String.class, "serverAddr", false, "SERVER_ADDR");
        public final static Property EzvizCameraId = new Property(9, String.class, "ezvizCameraId", false, "EZVIZ_CAMERA_ID");
        public final static Property IsEzvizDevice = new Property(10, int.class, "isEzvizDevice", false, "IS_EZVIZ_DEVICE");
    }

    public CameraCollectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists false, execSQL throws if the table already exists.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"CAMERA_COLLECT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"ID\" TEXT," +
                "\"NAME\" TEXT," +
                "\"IS_ONLINE\" TEXT," +
                "\"SYS_CODE\" TEXT," +
                "\"TYPE\" TEXT," +
                "\"USER_CAPABILITY\" TEXT," +
                "\"USER_NAME\" TEXT," +
                "\"SERVER_ADDR\" TEXT," +
                "\"EZVIZ_CAMERA_ID\" TEXT," +
                "\"IS_EZVIZ_DEVICE\" INTEGER NOT NULL);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAMERA_COLLECT\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CameraCollect entity) {
        // The compiled statement is reused across inserts, so old values are cleared first; a null
        // field is then left unbound and stored as NULL rather than as the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indexes start at 1, so ordinal 0 binds at 1. When no id is bound, the
            // INTEGER PRIMARY KEY column is NULL and SQLite assigns a new row id.
            stmt.bindLong(1, id);
        }

        String iD = entity.getID();
        if (iD != null) {
            stmt.bindString(2, iD);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String isOnline = entity.getIsOnline();
        if (isOnline != null) {
            stmt.bindString(4, isOnline);
        }

        String sysCode = entity.getSysCode();
        if (sysCode != null) {
            stmt.bindString(5, sysCode);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String userCapability = entity.getUserCapability();
        if (userCapability != null) {
            stmt.bindString(7, userCapability);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            // Example: userName has ordinal 7, so it binds at index 8 and is read back at offset +
            // 7.
            stmt.bindString(8, userName);
        }

        String serverAddr = entity.getServerAddr();
        if (serverAddr != null) {
            stmt.bindString(9, serverAddr);
        }

        String ezvizCameraId = entity.getEzvizCameraId();
        if (ezvizCameraId != null) {
            stmt.bindString(10, ezvizCameraId);
        }
        // Bound without a null check because the field is a primitive int and the column is NOT
        // NULL.
        stmt.bindLong(11, entity.getIsEzvizDevice());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, 0 for a plain query; the
        // key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CameraCollect readEntity(Cursor cursor, int offset) {
        // Builds a new entity, mapping SQL NULL to Java null for every column except the last,
        // which is read with getInt.
        CameraCollect entity = new CameraCollect(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
            cursor.getInt(offset + 10)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CameraCollect entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsOnline(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSysCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserCapability(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setServerAddr(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEzvizCameraId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsEzvizDevice(cursor.getInt(offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(CameraCollect entity, long rowId) {
        // After an insert, stores the SQLite row id in the entity so that a later save or delete
        // addresses the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CameraCollect entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
