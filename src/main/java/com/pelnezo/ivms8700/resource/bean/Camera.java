/*
 * Carries one camera between screens. Simple XML fills the annotated fields, and whoever builds
 * the object sets the rest through setters. Because the class is Serializable, every non-transient
 * field travels inside the Intent extra, the unannotated ones included.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A camera handed between screens (extra "Camera"); the old camera list reads the XML elements.
 */
@Root
public class Camera implements Serializable {
    /**
     * Fixed, so the serialized form does not depend on the field list.
     */
    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String Name;
    @Element(required = false)
    private int IsOnline;
    @Element(required = false)
    private String SysCode;
    @Element(required = false)
    private String UserCapability;
    @Element(required = false)
    private int Type;

    /**
     * These have no XML annotation, so Simple XML never fills them; they stay 0, null or false
     * until a setter runs.
     */
    private int cascadeFlag;
    private int collectedFlag;
    private String groupID;
    private String ezvizCameraId;
    /**
     * Stored as given here; SubResourceNodeBean derives the same fact from an int flag instead.
     */
    private boolean ezvizDevice;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getIsOnline() {
        return IsOnline;
    }

    public void setIsOnline(int isOnline) {
        IsOnline = isOnline;
    }

    public String getSysCode() {
        return SysCode;
    }

    public void setSysCode(String sysCode) {
        SysCode = sysCode;
    }

    public String getUserCapability() {
        return UserCapability;
    }

    public void setUserCapability(String userCapability) {
        UserCapability = userCapability;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setCascadeFlag(int cascadeFlag) {
        this.cascadeFlag = cascadeFlag;
    }

    public void setCollectedFlag(int collectedFlag) {
        this.collectedFlag = collectedFlag;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getEzvizCameraId() {
        return ezvizCameraId;
    }

    public void setEzvizCameraId(String ezvizCameraId) {
        this.ezvizCameraId = ezvizCameraId;
    }

    public boolean isEzvizDevice() {
        return ezvizDevice;
    }

    public void setEzvizDevice(boolean ezvizDevice) {
        this.ezvizDevice = ezvizDevice;
    }
}
