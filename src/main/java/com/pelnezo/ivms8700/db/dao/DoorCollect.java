/*
 * Plain mutable holder for one DOOR_COLLECT row. DoorCollectDao builds it from a cursor through
 * the full constructor or the setters, and reads every field back through the getters for inserts.
 */
package com.pelnezo.ivms8700.db.dao;

/** A favourite door of one user on one server. */
public class DoorCollect {

    /**
     * Primary key in column _id; it is null until the row is inserted, when
     * DoorCollectDao.updateKeyAfterInsert sets the new row id.
     */
    private Long id;
    /**
     * A text column named ID, separate from the key and allowed to be null.
     */
    private String ID;
    private String name;
    private String position;
    /**
     * Stored as text here, while Door keeps isOnline and state as int.
     */
    private String isOnline;
    private String state;
    private String sysCode;
    private String userCapability;
    private String userName;
    private String serverAddr;

    public DoorCollect() {
    }

    /**
     * Argument order matches the column order 0 to 9 that DoorCollectDao.readEntity passes in;
     * every field, including the key, may be null.
     */
    public DoorCollect(Long id, String ID, String name, String position, String isOnline, String state, String sysCode, String userCapability, String userName, String serverAddr) {
        this.id = id;
        this.ID = ID;
        this.name = name;
        this.position = position;
        this.isOnline = isOnline;
        this.state = state;
        this.sysCode = sysCode;
        this.userCapability = userCapability;
        this.userName = userName;
        this.serverAddr = serverAddr;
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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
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
}
