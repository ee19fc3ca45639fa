/*
 * Carries the device fields of a getDeviceInfo reply, read by Simple XML with every element
 * optional. Absent ints read 0 and absent strings read null.
 */
package com.pelnezo.ivms8700.live.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The Params of a getDeviceInfo reply; elements it does not name are skipped.
 */
@Root(strict = false)
public class DeviceInfo {
	@Element(required = false)
	private String DeviceName;
	@Element(required = false)
	private int DeviceType;
	@Element(required = false)
	private String IndexCode;
	@Element(required = false)
	private String UserName;
	/**
	 * Kept as the string the reply carries, with no transformation here.
	 */
	@Element(required = false)
	private String Password;
	@Element(required = false)
	private int ExtraSupport;
	/**
	 * Analog and digital voice channel counts arrive as separate elements; 0 also results from an
	 * absent element.
	 */
	@Element(required = false)
	private int AnalogVoiceChannelNum;
	@Element(required = false)
	private int DigitVoiceChannelNum;
	@Element(required = false)
	private String UserCapability;

	public String getDeviceName() {
		return DeviceName;
	}

	public int getDeviceType() {
		return DeviceType;
	}

	public String getIndexCode() {
		return IndexCode;
	}

	public String getUserName() {
		return UserName;
	}

	public String getPassword() {
		return Password;
	}

	public int getExtraSupport() {
		return ExtraSupport;
	}

	public int getAnalogVoiceChannelNum() {
		return AnalogVoiceChannelNum;
	}

	public int getDigitVoiceChannelNum() {
		return DigitVoiceChannelNum;
	}

	public String getUserCapability() {
		return UserCapability;
	}
}
