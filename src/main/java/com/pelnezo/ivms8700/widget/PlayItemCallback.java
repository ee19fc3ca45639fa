package com.pelnezo.ivms8700.widget;

/**
 * Actions on a play window's own buttons: refresh after a failure, and add a camera.
 */
public interface PlayItemCallback {
	void onRefresh(PlayWindow window);

	void onAddChannel(PlayWindow window);
}
