package com.pelnezo.ivms8700.messages.bean;

/** A camera linked to an event, for live view (Gson). IsOnline 0 is offline. */
public class ChainPreview {
    private String Name;
    private int IsOnline;
    private String UserCapability;
    private String SysCode;
    private String CameraID;

    public String getName() {
        return Name;
    }

    public int getIsOnline() {
        return IsOnline;
    }

    public String getUserCapability() {
        return UserCapability;
    }

    public String getSysCode() {
        return SysCode;
    }

    public String getCameraID() {
        return CameraID;
    }
}
