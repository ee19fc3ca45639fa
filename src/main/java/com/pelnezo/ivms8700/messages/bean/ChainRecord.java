package com.pelnezo.ivms8700.messages.bean;

import java.io.Serializable;

/**
 * A recording linked to an event (Gson). StorageType is the record positions (csv), Guid the
 * record ids; StartTime and EndTime are set on the device, in milliseconds.
 */
public class ChainRecord implements Serializable {
    private String Name;
    private String UserCapability;
    private String SysCode;
    private String CameraID;
    private String StorageType;
    private String Guid;
    private long StartTime;
    private long EndTime;

    public String getName() {
        return Name;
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

    public String getStorageType() {
        return StorageType;
    }

    public String getGuid() {
        return Guid;
    }

    public long getStartTime() {
        return StartTime;
    }

    public void setStartTime(long startTime) {
        StartTime = startTime;
    }

    public void setEndTime(long endTime) {
        EndTime = endTime;
    }
}
