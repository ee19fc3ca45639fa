package com.pelnezo.ivms8700.live.listener;

/**
 * Implemented by the screen hosting the live or playback fragment: the "add camera" action.
 */
public interface LiveActionListener {
	void onAddDeviceClick();
}
