/*
 * Lazily created singleton that gives callers raw queries, upserts and deletes of camera and door
 * favourites through the application's DaoSession DAOs. It must not be used before MyApplication's
 * session exists, since the constructor reads both DAOs from it once.
 */
package com.pelnezo.ivms8700.db;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.db.dao.CameraCollectDao;
import com.pelnezo.ivms8700.db.dao.DoorCollect;
import com.pelnezo.ivms8700.db.dao.DoorCollectDao;

import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * The favourite cameras and doors. Queries take a raw clause ("where USER_NAME = ? ...") whose
 * values are passed as parameters.
 */
public class DbService {
    private static DbService instance;

    private final CameraCollectDao cameraCollectDao;
    private final DoorCollectDao doorCollectDao;

    private DbService() {
        cameraCollectDao = MyApplication.getDaoSession().getCameraCollectDao();
        doorCollectDao = MyApplication.getDaoSession().getDoorCollectDao();
    }

    /**
     * Synchronized so that two threads cannot each create an instance on first use.
     */
    public static synchronized DbService getInstance() {
        if (instance == null) {
            instance = new DbService();
        }
        return instance;
    }

    /**
     * The clause is appended to the DAO's own SELECT over CAMERA_COLLECT, and each ? is filled
     * from params in order.
     */
    public List<CameraCollect> queryCameraCollects(String where, String... params) {
        return cameraCollectDao.queryRaw(where, params);
    }

    public QueryBuilder<CameraCollect> queryCameraCollectBuilder() {
        return cameraCollectDao.queryBuilder();
    }

    /** Inserts or replaces the row; returns its row id. */
    public long saveCameraCollect(CameraCollect collect) {
        return cameraCollectDao.insertOrReplace(collect);
    }

    public void deleteCameraCollect(CameraCollect collect) {
        // Removes the row whose _id equals the entity's id.
        cameraCollectDao.delete(collect);
    }

    public List<DoorCollect> queryDoorCollects(String where, String... params) {
        return doorCollectDao.queryRaw(where, params);
    }

    public long saveDoorCollect(DoorCollect collect) {
        return doorCollectDao.insertOrReplace(collect);
    }

    public void deleteDoorCollect(DoorCollect collect) {
        doorCollectDao.delete(collect);
    }
}
