/*
 * Maps the Params element of an update check with Simple XML: whether a new version exists,
 * whether the update is forced, version strings, release notes and a download URL. All elements
 * are optional, so absent ints read 0 and absent strings read null. UpdateDialog reads
 * ForceUpdate, VersionName and UpdateInfo from this object.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 获取升级信息对象
 * 
 */

@Root
public class UpdateInfoParam {

    /**
     * Holds the simple class name, "UpdateInfoParam", for use as a log tag.
     */
    public static final String TAG = UpdateInfoParam.class.getSimpleName();

    @Element(required = false)
    private int NewVersionExist;
    /**
     * UpdateDialog treats exactly 1 as forced, so 0, an absent element or any other value gives a
     * cancellable dialog.
     */
    @Element(required = false)
    private int ForceUpdate;
    /**
     * Kept as a String, not an int, so any numeric comparison must parse it first.
     */
    @Element(required = false)
    private String VersionCode;
    @Element(required = false)
    private String VersionName;
    /**
     * UpdateDialog splits this text into lines at each ";".
     */
    @Element(required = false)
    private String UpdateInfo;
    @Element(required = false)
    private String DownloadUrl;
    @Element(required = false)
    private String BaseVersion;

    /**
     * Returns VersionName; there is no separate model field, so getModel and getVersionName always
     * give the same value.
     */
    public String getModel() {
        return VersionName;
    }

    /**
     * Overwrites VersionName, so it has the same effect as calling setVersionName.
     */
    public void setModel(String model) {
        this.VersionName = model;
    }

    public int getNewVersionExist() {
        return NewVersionExist;
    }

    public void setNewVersionExist(int newVersionExist) {
        NewVersionExist = newVersionExist;
    }

    public int getForceUpdate() {
        return ForceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        ForceUpdate = forceUpdate;
    }

    public String getVersionCode() {
        return VersionCode;
    }

    public void setVersionCode(String versionCode) {
        VersionCode = versionCode;
    }

    public String getVersionName() {
        return VersionName;
    }

    public void setVersionName(String versionName) {
        VersionName = versionName;
    }

    public String getUpdateInfo() {
        return UpdateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        UpdateInfo = updateInfo;
    }

    public String getDownloadUrl() {
        return DownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        DownloadUrl = downloadUrl;
    }

    public String getBaseVersion() {
        return BaseVersion;
    }

    @Override
    public String toString() {
        return "UpdateInfoParam [NewVersionExist=" + NewVersionExist + ", ForceUpdate="
                + ForceUpdate + ", VersionCode=" + VersionCode + ", VersionName=" + VersionName
                + ", UpdateInfo=" + UpdateInfo + ", DownloadUrl=" + DownloadUrl + "BaseVersion"
                + BaseVersion + "]";
    }

}
