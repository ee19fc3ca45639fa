/*
 * Serializable holder for one door's fields; only ID can be read back here, and the other fields
 * leave this object only through serialization.
 */
package com.pelnezo.ivms8700.door.bean;

import java.io.Serializable;

/**
 * A door handed to the detail screen (extra "Door").
 */
public class Door implements Serializable {
    /**
     * Kept fixed so that serialized doors still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String ID;
    private String name;
    private String doorPosition;
    /**
     * An int here, while DoorCollect stores isOnline and state as text.
     */
    private int isOnline;
    private int state;
    private String sysCode;
    private String userCapability;
    private String groupID;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDoorPosition(String doorPosition) {
        this.doorPosition = doorPosition;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public void setUserCapability(String userCapability) {
        this.userCapability = userCapability;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }
}
