package com.pelnezo.ivms8700.live.bean;

/**
 * A channel of a device: its type and number on the device.
 */
public class LocalChannel extends BaseChannel {
	private final int channelType;
	private final int channelNo;

	/**
	 * The id, name and enabled flag are not kept; the player needs only type and number.
	 */
	public LocalChannel(long id, String name, int channelType, int channelNo, boolean enabled) {
		this.channelType = channelType;
		this.channelNo = channelNo;
	}

	public int getChannelType() {
		return channelType;
	}

	public int getChannelNo() {
		return channelNo;
	}
}
