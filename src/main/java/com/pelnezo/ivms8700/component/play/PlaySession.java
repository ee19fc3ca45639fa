/*
 * Serialises playback on one SurfaceView through a queue of PlayControllers, with every queue
 * access holding the lock on the controllers list. addController starts a new controller at once
 * when the view is free; otherwise it stops the running one and parks the new one behind it. Each
 * controller's callback is posted to the handler. When a stop arrives, notifyStop starts the
 * waiting controller, or, if none waits, empties the queue and reports the view as stopped.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Handler;
import android.view.SurfaceView;

import com.pelnezo.ivms8700.util.Logger;

import java.util.ArrayList;

public class PlaySession {

	protected final String tag = getClass().getSimpleName();

	protected SurfaceView surfaceView;

	/**
	 * Index 0 is the controller that owns the view, and after addController at most one more waits
	 * behind it, since any earlier waiting one is dropped. For example, adding B and then C while
	 * A plays leaves A stopping with C waiting, and B is never started.
	 */
	protected final ArrayList<PlayController> controllers = new ArrayList<PlayController>();

	protected PlayerEventListener listener;

	protected Handler handler;

	protected PlayController.PlayCallback callback;

	public PlaySession() {
	}

	public PlaySession(SurfaceView surfaceView, Handler handler) {
		this.surfaceView = surfaceView;

		this.handler = handler;
		initCallback();
	}

	public void addController(PlayController controller) {
		synchronized (controllers) {

			// The callback is set before start so an early result is not lost.
			controller.setListener(callback);
			
			// a running previous controller is stopped first; the new one is started once it has stopped
			if (controllers.size() > 0) {

				PlayController prev = controllers.get(0);
				controllers.clear();
				Logger.debug(tag, " startPlay1 A status: " + prev.getState());
				// In STARTING or PLAYING the old controller is kept at the front and stopped; in
				// STOPING it is kept because it is already stopping; in IDLE it is dropped and the
				// new one starts at once.
				switch (prev.getState()) {

				case STARTING:
					controllers.add(prev);
					stopController(prev);
					break;
				case PLAYING:
					controllers.add(prev);
					stopController(prev);
					break;
				case STOPING:
					controllers.add(prev);
					break;
				case IDLE:
					controller.start();
					break;
				default:
					break;
				}

			} else {
				controller.start();
			}
			Logger.debug(tag, " startPlay1 B size: " + controllers.size());
			controllers.add(controller);
		}
	}

	/**
	 * Returns the front controller after trimming the queue to it and stopping it, so a waiting
	 * controller is dropped before it ever starts.
	 */
	public PlayController getController() {
		synchronized (controllers) {
			PlayController controller = null;
			if (controllers.size() > 0) {
				controller = controllers.get(0);

				controllers.clear();
				controllers.add(controller);

				stopController(controller);
			}

			return controller;
		}
	}

	public int getQueueSize() {
		synchronized (controllers) {
			return controllers.size();
		}
	}

	public PlayController peekController() {
		synchronized (controllers) {
			PlayController controller = null;
			if (controllers.size() > 0) {
				controller = controllers.get(0);
			}
			return controller;
		}
	}

	public void setListener(PlayerEventListener listener) {
		this.listener = listener;
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	protected void notifyResult(boolean result, int errorCode,
			PlayerBase player) {

		if (listener != null) {
			listener.onStarted(result, errorCode, null, player);
		}
	}

	private void notifyStop(PlayerBase player) {
		synchronized (controllers) {
			if (controllers.size() <= 0) {
				return;
			}

			if (controllers.size() == 1) {

				controllers.clear();

				if (listener != null) {
					listener.onStopped(player);
				}

			} else {

				// The waiting controller at the back becomes the only entry and is started, and
				// the one that just stopped is removed.
				PlayController controller = controllers.get(controllers
						.size() - 1);
				controllers.clear();
				controllers.add(controller);
				controller.start();

				if (listener != null) {

					listener.onPlayError(controller.getPlayer());
				}
			}
		}
	}

	private void initCallback() {
		callback = new PlayController.PlayCallback() {

			@Override
			public void onResult(final boolean result, final int errorCode,
					final PlayerBase player) {
				// Both callbacks post to the handler, so notifyResult and notifyStop run on that
				// handler's thread rather than the controller's worker thread, and queue changes
				// follow posting order.
				handler.post(new Runnable() {

					@Override
					public void run() {
						notifyResult(result, errorCode, player);
					}
				});

			}

			@Override
			public void onStop(final PlayerBase player) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						notifyStop(player);
					}
				});
			}
		};
	}

	private void stopController(PlayController controller) {

		controller.stop();
	}
}
