/*
 * Maps the camera fields of a getCameraInfo reply for Simple XML. Every element is optional, so
 * missing ints read 0 and missing strings read null. Only Guid and RecordPos can be changed after
 * parsing.
 */
package com.pelnezo.ivms8700.live.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The Params of a getCameraInfo reply; elements it does not name are skipped.
 */
@Root(strict = false)
public class CameraInfo {
	/**
	 * Field names serve as element names as they stand, so a tag spelled differently leaves the
	 * field at its default.
	 */
	@Element(required = false)
	private String ID;
	@Element(required = false)
	private String Name;
	@Element(required = false)
	private String SysCode;
	@Element(required = false)
	private int Type;
	/**
	 * Stays 0 when the element is absent, so an absent element and a sent 0 look the same.
	 */
	@Element(required = false)
	private int IsOnline;
	/**
	 * Kept as the raw string; nothing here parses it.
	 */
	@Element(required = false)
	private String UserCapability;
	@Element(required = false)
	private int CascadeFlag;
	@Element(required = false)
	private int CollectedFlag;
	@Element(required = false)
	private String GroupID;
	@Element(required = false)
	private String DeviceID;
	@Element(required = false)
	private int DeviceNetID;
	@Element(required = false)
	private String GbSysCode;
	@Element(required = false)
	private String Guid;
	@Element(required = false)
	private String RecordPos;
	@Element(required = false)
	private String EzvizCameraID;
	@Element(required = false)
	private int EzvizFlag;

	public String getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getSysCode() {
		return SysCode;
	}

	public int getType() {
		return Type;
	}

	public int getIsOnline() {
		return IsOnline;
	}

	public String getUserCapability() {
		return UserCapability;
	}

	public int getCascadeFlag() {
		return CascadeFlag;
	}

	public int getCollectedFlag() {
		return CollectedFlag;
	}

	public String getGroupID() {
		return GroupID;
	}

	public String getDeviceID() {
		return DeviceID;
	}

	public int getDeviceNetID() {
		return DeviceNetID;
	}

	public String getGbSysCode() {
		return GbSysCode;
	}

	public String getGuid() {
		return Guid;
	}

	/**
	 * Guid and RecordPos are the only fields with setters, so they alone can be filled in or
	 * replaced after parsing.
	 */
	public void setGuid(String guid) {
		this.Guid = guid;
	}

	public String getRecordPos() {
		return RecordPos;
	}

	public void setRecordPos(String recordPos) {
		this.RecordPos = recordPos;
	}

	public String getEzvizCameraID() {
		return EzvizCameraID;
	}

	public int getEzvizFlag() {
		return EzvizFlag;
	}
}
