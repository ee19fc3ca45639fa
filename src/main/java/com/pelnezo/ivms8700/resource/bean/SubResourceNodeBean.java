/*
 * Getters and setters pair with the fields one to one, with three exceptions. The cloud state is
 * kept as the int ezvizFlag and shown as a boolean, and cascadeFlag and groupId can only be read.
 * Being Serializable, the node travels whole between screens, the two permission flags included.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One node of the resource tree (control centre 1, region 2, camera or door 3), read from the
 * XML node list and from the JSON search reply. The two permission flags are set by the app.
 */
@Root
public class SubResourceNodeBean implements Serializable {
    /**
     * Fixed, so the serialized form does not follow changes to the field list.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id and ID are separate elements, because Simple XML and Gson match names case-sensitively;
     * whichever is absent stays 0 or null.
     */
    @Element(required = false)
    private int id;
    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String name;
    @Element(required = false)
    private int nodeType;
    @Element(required = false)
    private int isOnline;
    @Element(required = false)
    private String sysCode;
    @Element(required = false)
    private String userCapability;
    @Element(required = false)
    private int cascadeFlag;
    @Element(required = false)
    private String ezvizCameraId;
    // 1 = cloud device
    @Element(required = false)
    private int ezvizFlag;
    @Element(required = false)
    private int state;
    @Element(required = false)
    private int groupId;

    /**
     * With no annotation, Simple XML never fills these, so a node read from XML keeps both false
     * until the setters run.
     */
    private boolean hasPermissionLive;
    private boolean hasPermissionPlayback;

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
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

    /**
     * Read-only here: the value comes only from the reply.
     */
    public int getCascadeFlag() {
        return cascadeFlag;
    }

    public String getEzvizCameraId() {
        return ezvizCameraId;
    }

    public void setEzvizCameraId(String ezvizCameraId) {
        this.ezvizCameraId = ezvizCameraId;
    }

    /**
     * Only 1 counts; an ezvizFlag of 0 or 2 both give false.
     */
    public boolean isEzvizDevice() {
        return ezvizFlag == 1;
    }

    /**
     * Writes 1 or 0, so a flag read as some other value is replaced: after setEzvizDevice(true),
     * isEzvizDevice() gives true.
     */
    public void setEzvizDevice(boolean ezvizDevice) {
        ezvizFlag = ezvizDevice ? 1 : 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Read-only, like cascadeFlag, and kept as an int, unlike Camera's String groupID.
     */
    public int getGroupId() {
        return groupId;
    }

    public boolean isHasPermissionLive() {
        return hasPermissionLive;
    }

    public void setHasPermissionLive(boolean hasPermissionLive) {
        this.hasPermissionLive = hasPermissionLive;
    }

    public boolean isHasPermissionPlayback() {
        return hasPermissionPlayback;
    }

    public void setHasPermissionPlayback(boolean hasPermissionPlayback) {
        this.hasPermissionPlayback = hasPermissionPlayback;
    }
}
