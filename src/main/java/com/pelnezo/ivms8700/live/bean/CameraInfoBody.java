/*
 * Top-level binding of a getCameraInfo reply. Non-strict, so elements not named here are skipped,
 * and Params is null when it is absent.
 */
package com.pelnezo.ivms8700.live.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A getCameraInfo reply: status and the camera's params.
 */
@Root(strict = false)
public class CameraInfoBody {
	@Element(required = false)
	private int Status;
	@Element(required = false)
	private CameraInfo Params;

	public int getStatus() {
		return Status;
	}

	public CameraInfo getParams() {
		return Params;
	}
}
