/*
 * Keeps one PlaySession per SurfaceView and routes play requests and player commands to it.
 * startLive and startPlaybackTimeline wrap a new player in a PlayController and hand it to the
 * view's session, which may queue it behind a controller that is still stopping. The per-view
 * commands find the session by view identity and act on the controller at the front of its queue.
 * Player and session events pass through wrapper listeners built once in the constructor, and
 * these forward to whichever outer listeners are set at that moment. A view's session is dropped
 * once its stop leaves the queue empty.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Handler;
import android.view.SurfaceView;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.widget.Region2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class PlayManager2 implements PlayManager {

    private static final String TAG = PlayManager2.class.getSimpleName();

    /**
     * Live and playback each get their own lazily created instance, with separate session lists
     * and listeners, so a view registered with one manager is not found by the other.
     */
    private static PlayManager2 liveInstance = null;

    private static PlayManager2 playbackInstance = null;

    /**
     * Shared by UI calls and handler callbacks, so every read and change of this list holds a lock
     * on it.
     */
    private final ArrayList<PlaySession> sessions = new ArrayList<PlaySession>();

    /**
     * Outer listeners set by the setters below. The wrappers read them only when an event fires,
     * so they may be set or replaced after players have started.
     */
    private PlayerBase.OnRecordListener playCallback = null;

    private Listener playListener = null;

    private PlayerBase.OnProgressListener frameCallback = null;

    private PlayerEventListener innerListener = null;

    private PlayerBase.OnCompleteListener errorCallback = null;

    private PlayerBase.OnProgressListener stateCallback = null;

    private PlayerBase.OnStopListener closeCallback = null;

    private PlayerBase.OnRecordListener finishCallback = null;

    private Handler handler = null;

    private PlayManager2() {
        handler = MyApplication.getInstance().getHandler();

        // Session events are forwarded under different listener method names: a start result goes
        // to onError, a completed stop to onStart, and a stop that starts the next queued
        // controller to onStop.
        innerListener = new PlayerEventListener() {
            @Override
            public void onStarted(boolean result, int errorCode, String message, PlayerBase player) {
                Logger.debug(TAG,"in onStart Finish UI is" + result);
                if (playListener != null) {
                    playListener.onError(result, errorCode, message, player);
                }
            }

            @Override
            public void onStopped(PlayerBase player) {
                // notifyStop empties the queue before calling here, so on that path the session
                // is removed and the next start on the same view creates a new one.
                PlaySession session = findSession(player.getSurfaceView());
                if (session != null && session.getQueueSize() == 0) {
                    synchronized (sessions) {
                        sessions.remove(session);
                    }
                }

                if (playListener != null) {
                    playListener.onStart(player);
                }
            }

            @Override
            public void onPlayError(PlayerBase player) {
                if (playListener != null) {
                    playListener.onStop(player);
                }
            }
        };

        // Completion of a playback player is forwarded to the outer listener's onFinish.
        errorCallback = new PlayerBase.OnCompleteListener() {
            @Override
            public void onComplete(PlayerBase player) {
                if (playListener != null) {
                    playListener.onFinish(player);
                }
            }
        };

        stateCallback = new PlayerBase.OnProgressListener() {
            @Override
            public void onProgress(PlayerBase player) {
                if (frameCallback != null) {
                    frameCallback.onProgress(player);
                }
            }
        };

        // A playback player's stop event is forwarded to the outer listener's onProgress.
        closeCallback = new PlayerBase.OnStopListener() {
            @Override
            public void onStop(PlayerBase player) {
                if (playListener != null) {
                    playListener.onProgress(player);
                }
            }
        };

        // Record events from both live and playback players go to the listener set with
        // setRecordListener.
        finishCallback = new PlayerBase.OnRecordListener() {
            @Override
            public void onRecord(PlayerBase player) {
                if (playCallback != null) {
                    playCallback.onRecord(player);
                }
            }

        };
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public static synchronized PlayManager getLiveManager() {
        if (liveInstance == null) {
            liveInstance = new PlayManager2();
        }
        return liveInstance;
    }

    public static synchronized PlayManager getPlaybackManager() {
        if (playbackInstance == null) {
            playbackInstance = new PlayManager2();
        }
        return playbackInstance;
    }

    @Override
    public void startLive(SurfaceView surfaceView, BaseDevice device, LocalChannel sub) {
        // A live player gets only the record listener; the completion, progress and stop wrappers
        // are attached to playback players alone.
        LivePlayer window = new LivePlayer(surfaceView, device, sub, handler);
        window.setRecordListener(finishCallback);

        PlayController controller = new PlayController(window);
        attachSession(controller);
    }

    @Override
    public void startPlaybackTimeline(SurfaceView surfaceView, BaseDevice Device, LocalChannel sub, Calendar startTime,
        Calendar endTime, boolean playREmote) {

        // The playback player receives all four wrappers, so its completion, progress, stop and
        // record events reach the outer listeners.
        PlaybackPlayer window = new PlaybackPlayer(surfaceView, Device, sub, startTime, endTime, playREmote, handler);
        window.setCompleteListener(errorCallback);
        window.setProgressListener(stateCallback);
        window.setStopListener(closeCallback);
        window.setRecordListener(finishCallback);

        PlayController controller = new PlayController(window);
        attachSession(controller);
    }

    @Override
    public PlayController createPlayer(SurfaceView surfaceView, boolean supported) {
        return getControllerForView(surfaceView);
    }

    @Override
    public boolean capture(SurfaceView surfaceView) {
        // Looks up without stopping anything. peekController returns the front of the queue, which
        // may be a controller still stopping while the newest one waits behind it. A missing
        // session or controller gives false, here and in the commands below.
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.capture() : false;
    }

    @Override
    public boolean startRecording(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.startRecording() : false;
    }

    @Override
    public boolean stopRecording(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.stopRecording() : false;
    }

    @Override
    public boolean startSound(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.startSound() : false;
    }

    @Override
    public boolean stopSound(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.stopSound() : false;
    }

    @Override
    public boolean isSoundOn(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.isSoundOn() : false;
    }

    @Override
    public boolean pause(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.pause() : false;
    }

    @Override
    public boolean resume(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.resume() : false;
    }

    @Override
    public boolean fast(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.fast() : false;
    }

    @Override
    public boolean slow(SurfaceView surfaceView) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.slow() : false;
    }

    @Override
    public boolean setZoomArea(SurfaceView surfaceView, boolean hardwareDecode, Region2 regionNormalized,
        Region2 windowNormalized) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.applyDisplayParams(hardwareDecode, regionNormalized, windowNormalized)
            : false;
    }

    @Override
    public boolean setSpeed(SurfaceView surfaceView, boolean zoom, int zoomIn, int increase, boolean direction) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.sendControl(zoom, zoomIn, increase, direction) : false;

    }

    @Override
    public boolean controlPtz(SurfaceView surfaceView, int code, int pdwPTZCommandParam, boolean bStop) {
        PlayController controller = findController(surfaceView);
        return controller != null ? controller.sendControlCode(code, pdwPTZCommandParam, bStop) : false;
    }

    @Override
    public void setRecordListener(PlayerBase.OnRecordListener listener) {
        this.playCallback = listener;
    }

    @Override
    public void setFinishListener(Listener listener) {
        this.playListener = listener;
    }

    @Override
    public void setProgressListener(PlayerBase.OnProgressListener listener) {
        this.frameCallback = listener;
    }

    private PlaySession createSession(PlayController controller) {
        PlaySession session = null;
        PlayerBase player = controller.getPlayer();
        // A session is built only for LivePlayer and PlaybackPlayer players, from the player's
        // view and the manager's handler.
        if (player instanceof LivePlayer || player instanceof PlaybackPlayer) {
            session = new PlaySession(player.getSurfaceView(), handler);
        }
        return session;
    }

    /**
     * The find and the add happen under one lock, so two starts on the same view cannot create two
     * sessions. The same innerListener is set each time, and addController decides whether the new
     * controller starts now or waits.
     */
    private PlaySession attachSession(PlayController controller) {
        synchronized (sessions) {
            PlaySession session = findSession(controller.getPlayer().getSurfaceView());
            if (session == null) {
                session = createSession(controller);
                sessions.add(session);
            }
            
            session.setListener(innerListener);

            session.addController(controller);

            return session;
        }
    }

    private PlayController getControllerForView(SurfaceView surfaceView) {
        synchronized (sessions) {
            PlaySession session = findSession(surfaceView);
            PlayController controller = null;
            if (session != null) {
                // getController stops the controller it returns, unlike the peekController that
                // findController uses.
                controller = session.getController();
            }
            return controller;
        }
    }

    private PlayController findController(SurfaceView surfaceView) {
        PlaySession session = findSession(surfaceView);
        return session != null ? session.peekController() : null;
    }

    private PlaySession findSession(SurfaceView surfaceView) {
        synchronized (sessions) {
            PlaySession session = null;
            Iterator<PlaySession> iterator = sessions.iterator();
            while (iterator.hasNext()) {
                session = iterator.next();
                // Views are matched by reference, not by equals, so the same SurfaceView object
                // must be passed in every call for a view.
                if (session.getSurfaceView() == surfaceView) {
                    return session;
                }
            }
            return null;
        }
    }
}
