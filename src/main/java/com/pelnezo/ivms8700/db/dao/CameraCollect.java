/*
 * Plain mutable holder for one CAMERA_COLLECT row. CameraCollectDao fills it from a cursor through
 * the full constructor or the setters, and reads it back through the getters when binding an
 * insert.
 */
package com.pelnezo.ivms8700.db.dao;

/** A favourite camera of one user on one server. */
public class CameraCollect {

    /**
     * Primary key in column _id; it is null until the row is inserted, after which
     * CameraCollectDao.updateKeyAfterInsert sets the new row id.
     */
    private Long id;
    /**
     * A separate text column named ID, not the key; it may be null and the table does not make it
     * unique.
     */
    private String ID;
    private String name;
    /**
     * Kept as text, not as a number.
     */
    private String isOnline;
    private String sysCode;
    private String type;
    private String userCapability;
    private String userName;
    private String serverAddr;
    private String ezvizCameraId;
    /**
     * Primitive, so it is 0 unless set; its column is NOT NULL and is always bound.
     */
    private int isEzvizDevice;

    public CameraCollect() {
    }

    /**
     * Argument order matches the column order 0 to 10 that CameraCollectDao.readEntity passes in.
     */
    public CameraCollect(Long id, String ID, String name, String isOnline, String sysCode, String type, String userCapability, String userName, String serverAddr, String ezvizCameraId, int isEzvizDevice) {
        this.id = id;
        this.ID = ID;
        this.name = name;
        this.isOnline = isOnline;
        this.sysCode = sysCode;
        this.type = type;
        this.userCapability = userCapability;
        this.userName = userName;
        this.serverAddr = serverAddr;
        this.ezvizCameraId = ezvizCameraId;
        this.isEzvizDevice = isEzvizDevice;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserCapability() {
        return userCapability;
    }

    public void setUserCapability(String userCapability) {
        this.userCapability = userCapability;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getEzvizCameraId() {
        return ezvizCameraId;
    }

    public void setEzvizCameraId(String ezvizCameraId) {
        this.ezvizCameraId = ezvizCameraId;
    }

    public int getIsEzvizDevice() {
        return isEzvizDevice;
    }

    public void setIsEzvizDevice(int isEzvizDevice) {
        this.isEzvizDevice = isEzvizDevice;
    }
}
