package com.pelnezo.ivms8700.door.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Detail of one door (getDoorInfo, controlDoor); also sent as extra "DoorDetail".
 */
@Root
public class DoorDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String Name;
    @Element(required = false)
    private String Position;
    @Element(required = false)
    private int IsOnline;
    // 0 unknown, 1 open, 2 closed, 3 always open, 4 always closed
    @Element(required = false)
    private int State;
    @Element(required = false)
    private String SysCode;
    // 1 open, 2 close, 3 always open, 4 always close
    @Element(required = false)
    private String UserCapability;
    // camera sys codes, comma separated
    @Element(required = false)
    private String CameraID;
    @Element(required = false)
    private String GroupID;

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getPosition() {
        return Position;
    }

    public int getIsOnline() {
        return IsOnline;
    }

    public int getState() {
        return State;
    }

    public String getSysCode() {
        return SysCode;
    }

    public String getUserCapability() {
        return UserCapability;
    }

    public String getCameraID() {
        return CameraID;
    }

    public String getGroupID() {
        return GroupID;
    }
}
