/*
 * Holds the camera and device details the player needs as plain properties filled by setters, on
 * top of BaseDevice's name, password and window index. Nothing here validates the values or ties
 * them together. A getter returns what the matching setter stored, or 0 or null before any set.
 * Implements Serializable with a fixed version, so instances can be passed as serialized values.
 */
package com.pelnezo.ivms8700.live.bean;

/**
 * A camera as the player needs it, filled from the camera info, the device info and the login
 * reply (media gateway address and ports, user authority, network ids).
 */
public class LocalVideo extends BaseDevice {
	private static final long serialVersionUID = 1L;

	private long dbId;
	private int auth;
	private int cnid;
	private int pnid;
	/**
	 * Stored as given; a 0 stays 0 and no default port is substituted.
	 */
	private int deviceMAGPort;
	private int deviceMAGTalkPort;
	private int deviceType;
	/**
	 * Separate from the streamType kept per window in BaseChannel; setting one does not change the
	 * other.
	 */
	private int streamType;
	private int cascadeFlag;
	private int extraSupport;
	private int analogVoiceChannelNum;
	private int digitVoiceChannelNum;
	private String camearID;
	private String deviceID;
	private String deviceMAGIP;
	private String deviceName;
	private String indexCode;
	/**
	 * Read alongside the password inherited from BaseDevice, which this class does not hold
	 * itself.
	 */
	private String userName;
	private String gbSysCode;
	private String recordPos;
	/**
	 * Kept as a raw string; nothing here splits or checks it.
	 */
	private String userCapability;

	public long getDBId() {
		return dbId;
	}

	public int getAuth() {
		return auth;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}

	public int getCnid() {
		return cnid;
	}

	public void setCnid(int cnid) {
		this.cnid = cnid;
	}

	public int getPnid() {
		return pnid;
	}

	public void setPnid(int pnid) {
		this.pnid = pnid;
	}

	public int getDeviceMAGPort() {
		return deviceMAGPort;
	}

	public void setDeviceMAGPort(int deviceMAGPort) {
		this.deviceMAGPort = deviceMAGPort;
	}

	public void setDeviceMAGTalkPort(int deviceMAGTalkPort) {
		this.deviceMAGTalkPort = deviceMAGTalkPort;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public int getCascadeFlag() {
		return cascadeFlag;
	}

	public void setCascadeFlag(int cascadeFlag) {
		this.cascadeFlag = cascadeFlag;
	}

	public int getExtraSupport() {
		return extraSupport;
	}

	public void setExtraSupport(int extraSupport) {
		this.extraSupport = extraSupport;
	}

	public int getAnalogVoiceChannelNum() {
		return analogVoiceChannelNum;
	}

	public void setAnalogVoiceChannelNum(int analogVoiceChannelNum) {
		this.analogVoiceChannelNum = analogVoiceChannelNum;
	}

	public int getDigitVoiceChannelNum() {
		return digitVoiceChannelNum;
	}

	public void setDigitVoiceChannelNum(int digitVoiceChannelNum) {
		this.digitVoiceChannelNum = digitVoiceChannelNum;
	}

	public String getCamearID() {
		return camearID;
	}

	public void setCamearID(String camearID) {
		this.camearID = camearID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceMAGIP() {
		return deviceMAGIP;
	}

	public void setDeviceMAGIP(String deviceMAGIP) {
		this.deviceMAGIP = deviceMAGIP;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getIndexCode() {
		return indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGbSysCode() {
		return gbSysCode;
	}

	public void setGbSysCode(String gbSysCode) {
		this.gbSysCode = gbSysCode;
	}

	public String getRecordPos() {
		return recordPos;
	}

	public void setRecordPos(String recordPos) {
		this.recordPos = recordPos;
	}

	public String getUserCapability() {
		return userCapability;
	}

	public void setUserCapability(String userCapability) {
		this.userCapability = userCapability;
	}
}
