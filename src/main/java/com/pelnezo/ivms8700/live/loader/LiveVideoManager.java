package com.pelnezo.ivms8700.live.loader;

import android.view.SurfaceHolder;

import java.util.Observable;

/**
 * Tells the live windows that the stream of a surface was lost; observers get the SurfaceHolder.
 */
public class LiveVideoManager extends Observable {
	private static LiveVideoManager instance;

	public static synchronized LiveVideoManager getInstance() {
		if (instance == null) {
			instance = new LiveVideoManager();
		}
		return instance;
	}

	public void releaseSurface(SurfaceHolder holder) {
		setChanged();
		notifyObservers(holder);
	}
}
