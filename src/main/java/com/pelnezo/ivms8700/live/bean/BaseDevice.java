package com.pelnezo.ivms8700.live.bean;

import java.io.Serializable;

/**
 * A device shown in a play window: its name, login password and the window index it is bound to.
 */
public class BaseDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String password;
	private int windowIndex = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getWindowIndex() {
		return windowIndex;
	}

	public void setWindowIndex(int windowIndex) {
		this.windowIndex = windowIndex;
	}

	/**
	 * Devices reached through the platform's media gateway are never cloud (Ezviz) devices.
	 */
	public boolean isEzvizDevice() {
		return false;
	}
}
