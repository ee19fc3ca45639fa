/*
 * Runs one start and at most one stop of a PlayerBase on background threads, and reports the
 * outcome through a PlayCallback. start sets started and launches a thread that calls
 * checkPlayable. Under the shared lock, that thread then records PLAYING or IDLE and reports the
 * result with the code read from ErrorMessages. stop sets stopped under the same lock, so once it
 * has run no result is reported; its own thread then resets the player and reports onStop. The
 * remaining methods forward directly to the player.
 */
package com.pelnezo.ivms8700.component.play;

import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.widget.Region2;

public class PlayController {

	/**
	 * STARTFAIL is never assigned in this class; a failed start goes back to IDLE.
	 */
	public enum PlayState {
		IDLE, STARTING, STARTFAIL, PLAYING, STOPING;
	}

	/**
	 * With the defaults, 600 rounds of 50 ms cap the wait in stop at 30 seconds.
	 */
	public static int maxWaitCount = 600;

    public static int sleepIntervalMs = 50;

    private final String tag = getClass().getSimpleName();

    private PlayState state = PlayState.IDLE;

    /**
     * Guards the stopped flag together with the state change and listener call, so a start result
     * and a stop cannot interleave.
     */
    private Object lock = new Object();

    /**
     * Both flags only ever go from false to true, so a controller starts at most once and stops at
     * most once; a new playback needs a new controller.
     */
    protected boolean started = false;

    protected boolean stopped = false;

    protected PlayCallback listener = null;

    private PlayerBase player = null;
    
    private PlayHook nullHook = null;
    
    public interface PlayHook {
	}
    
    public interface PlayCallback {
        void onResult(boolean result, int errorCode, PlayerBase player);

        void onStop(PlayerBase player);
    }

    public PlayController(PlayerBase player) {
        this.player = player;
        this.nullHook = new PlayHook() {
		};
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            setState(PlayState.STARTING);

            new Thread() {
                @Override
                public void run() {
                    boolean result = false;
                    // checkPlayable runs outside the lock, so stop can take the lock while it is
                    // still running; that is why stopped is checked again below.
                    if (!stopped) {
                        result = player.checkPlayable();
                    }
                    
                    synchronized (getLock()) {
                        // If stop ran in the meantime, the state stays STOPING and no onResult is
                        // sent; the stop path reports onStop instead.
                        if (!stopped) {
                            if (result) {
                                setState(PlayState.PLAYING);
                            } else {
                                setState(PlayState.IDLE);
                            }
                            if (listener != null) {
                                int errorCode = ErrorMessages.getInstance().getErrorCode();
                                listener.onResult(result, errorCode, getPlayer());
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Stopping a controller that was never started, or stopping one twice, does nothing;
     * PlaySession.getController relies on this when it stops the front controller whatever its
     * state.
     */
    public synchronized void stop() {
        if (started && !stopped) {
            synchronized (getLock()) {
                stopped = true;

                player.markStopped();

                setState(PlayState.STOPING);
            }

            new Thread() {
                @Override
                public void run() {
                    // waits at most maxWaitCount * sleepIntervalMs before releasing the player
                    for (int i = 0; i < maxWaitCount; i++) {
                        // The wait polls started under the controller's own monitor, the one start
                        // and stop hold. On timeout the thread returns without resetting the
                        // player or calling onStop, so the session's queue is left as it is.
                        synchronized (PlayController.this) {
                            if (started) {
                                break;
                            }
                        }

                        try {
                            Thread.sleep(sleepIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (maxWaitCount - 1 == i) {
                            Logger.error(tag, "不应该发生，开启预览阻塞!",
                                    new Throwable("不应该发生，开启预览阻塞!"));
                            return;
                        }
                    }

                    // resetState is synchronized on the player, so it waits for a checkPlayable
                    // still running on the start thread before releasing the session.
                    player.resetState();

                    // Fires even when no onResult was delivered, so the callback hears of each
                    // stopped controller at most once.
                    if (listener != null) {
                        listener.onStop(getPlayer());
                    }
                }
            }.start();
        }
    }

    /**
     * Each of these forwards to the PlayerBase method of the same name.
     */
    public boolean pause() {
        return player.pause();
    }

    public boolean resume() {
        return player.resume();
    }

    public boolean fast() {
        return player.fast();
    }

    public boolean slow() {
        return player.slow();
    }

    public boolean capture() {
        return player.capture();
    }

    public boolean startRecording() {
        return player.startRecording();
    }

    public boolean stopRecording() {
        return player.stopRecording();
    }

    public boolean startSound() {
        return player.startSound();
    }

    public boolean stopSound() {
        return player.stopSound();
    }

    public boolean isSoundOn() {
        return player.isSoundOn();
    }

    /**
     * Forwards to the player's setZoomArea with the arguments unchanged.
     */
    public boolean applyDisplayParams(boolean hardwareDecode, Region2 regionNormalized, Region2 windowNormalized) {
        return player.setZoomArea(hardwareDecode, regionNormalized, windowNormalized);
    }

    /**
     * Forwards to setVolume on the player; LivePlayer passes these to ptzControl, and
     * PlaybackPlayer returns false.
     */
    public boolean sendControl(boolean zoom, int zoomIn, int increase, boolean direction) {
        return player.setVolume(zoom, zoomIn, increase, direction);
    }

    /**
     * Forwards to moveDirection; LivePlayer passes these to ptzPresetControl, and PlaybackPlayer
     * returns false.
     */
    public boolean sendControlCode(int code, int pdwPTZCommandParam, boolean bStop) {
        return player.moveDirection(code, pdwPTZCommandParam, bStop);
    }

    public PlayerBase getPlayer() {
        return this.player;
    }

    public void setState(PlayState state) {
        this.state = state;
    }

    public PlayState getState() {
        return this.state;
    }

    public Object getLock() {
        return this.lock;
    }

    public void setListener(PlayCallback listener) {
        this.listener = listener;
    }
}
