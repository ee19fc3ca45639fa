/*
 * Top-level binding of a getDeviceInfo reply. Non-strict, so elements not named here are skipped,
 * and Params is null when it is absent.
 */
package com.pelnezo.ivms8700.live.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A getDeviceInfo reply: status and the device's params.
 */
@Root(strict = false)
public class DeviceInfoBody {
	@Element(required = false)
	private int Status;
	@Element(required = false)
	private DeviceInfo Params;

	public int getStatus() {
		return Status;
	}

	public DeviceInfo getParams() {
		return Params;
	}
}
