/*
 * Builds one CameraCollectDao and one DoorCollectDao for a database connection, each with its own
 * copy of the master's configuration. It registers them so the session can find the DAO for an
 * entity class.
 */
package com.pelnezo.ivms8700.db.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/** Session of the favourites schema, in greenDAO 2.1's generated form. */
public class DaoSession extends AbstractDaoSession {

    private final CameraCollectDao cameraCollectDao;
    private final DoorCollectDao doorCollectDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that this session's identity scope, set on the next line, is not shared with
        // other sessions built from the same map.
        DaoConfig cameraCollectDaoConfig = daoConfigMap.get(CameraCollectDao.class).clone();
        cameraCollectDaoConfig.initIdentityScope(type);

        DaoConfig doorCollectDaoConfig = daoConfigMap.get(DoorCollectDao.class).clone();
        doorCollectDaoConfig.initIdentityScope(type);

        cameraCollectDao = new CameraCollectDao(cameraCollectDaoConfig, this);
        doorCollectDao = new DoorCollectDao(doorCollectDaoConfig, this);

        registerDao(CameraCollect.class, cameraCollectDao);
        registerDao(DoorCollect.class, doorCollectDao);
    }

    public CameraCollectDao getCameraCollectDao() {
        return cameraCollectDao;
    }

    public DoorCollectDao getDoorCollectDao() {
        return doorCollectDao;
    }
}
