/*
 * Mutable record of one entry's identifiers, names, counts, state flags and parent references,
 * exposed through getter and setter pairs with no checks or derived values. Unset ints read as 0
 * and unset strings as null, except resControl and isToSetExpandState, which start at 1 and true.
 * The same type fills the lists inside DefenceResponse and SubSystemResponse.Params.
 */
package com.pelnezo.ivms8700.alarm.bean;

public class SubSystemAndDefenceBean {
    private int ID;
    private String sysCode;
    private String name;
    private String hostName;
    private int alarmZoneNum;
    private int state;
    private int isOnline;
    private String userCapability;
    private int nodeType;
    private int cascadeFlag;
    /**
     * pID and pSysCode have the accessors getpID/setpID and getpSysCode/setpSysCode, which keep
     * the lowercase p; renaming them changes the property names that bean tools derive from them.
     */
    private int pID;
    private String pSysCode;
    private String subsystemSysCode;
    /**
     * Starts at 1 rather than 0, so an instance that never gets setResControl reports 1.
     */
    private int resControl = 1;
    /**
     * Starts true. Its accessors are named isToSetExpandState and setToSetExpandState, so
     * JavaBeans-style introspection sees the property as toSetExpandState while the field keeps
     * the is prefix.
     */
    private boolean isToSetExpandState = true;

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        ID = id;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getAlarmZoneNum() {
        return alarmZoneNum;
    }

    public void setAlarmZoneNum(int alarmZoneNum) {
        this.alarmZoneNum = alarmZoneNum;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public String getUserCapability() {
        return userCapability;
    }

    public void setUserCapability(String userCapability) {
        this.userCapability = userCapability;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getCascadeFlag() {
        return cascadeFlag;
    }

    public void setCascadeFlag(int cascadeFlag) {
        this.cascadeFlag = cascadeFlag;
    }

    public int getpID() {
        return pID;
    }

    public void setpID(int pID) {
        this.pID = pID;
    }

    public String getpSysCode() {
        return pSysCode;
    }

    public void setpSysCode(String pSysCode) {
        this.pSysCode = pSysCode;
    }

    public boolean isToSetExpandState() {
        return isToSetExpandState;
    }

    public void setToSetExpandState(boolean toSetExpandState) {
        isToSetExpandState = toSetExpandState;
    }

    public String getSubsystemSysCode() {
        return subsystemSysCode;
    }

    public void setSubsystemSysCode(String subsystemSysCode) {
        this.subsystemSysCode = subsystemSysCode;
    }

    public int getResControl() {
        return resControl;
    }

    public void setResControl(int resControl) {
        this.resControl = resControl;
    }
}
